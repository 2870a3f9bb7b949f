/*
 * Puts a message into the activity's notification dialog and wires its OK button to a listener
 * that reads closeOnDismiss back from this runnable. It shows the dialog only while the activity
 * is not finishing.
 */
package kr.co.talsalin.easyauth.activitys;

class ErrorDialogRunnable implements Runnable {
    final FingerprintActivity owner;
    final String message;
    final boolean closeOnDismiss;

    ErrorDialogRunnable(FingerprintActivity owner, String message, boolean closeOnDismiss) {
        this.owner = owner; this.message = message; this.closeOnDismiss = closeOnDismiss;
    }

    public void run() {
        owner.notiText.setText(message);
        owner.notiOkButton.setOnClickListener(new ErrorDialogDismissListener(this));

        if (! owner.isFinishing())
            owner.notiDialog.show();
    }
}
