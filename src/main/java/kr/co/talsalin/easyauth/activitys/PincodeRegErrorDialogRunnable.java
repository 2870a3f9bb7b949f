/*
 * Puts a message into the activity's shared error dialog and shows it.
 */
package kr.co.talsalin.easyauth.activitys;

class PincodeRegErrorDialogRunnable implements Runnable {
    final PincodeRegActivity activity;
    final String message;
    final boolean finishOnClose;

    PincodeRegErrorDialogRunnable(PincodeRegActivity activity, String message, boolean finishOnClose) {
        super();
        this.activity = activity;
        this.message = message;
        this.finishOnClose = finishOnClose;
    }

    @Override
    public void run() {
        activity.errorMessageView.setText(message);
        // A fresh listener on each run ties the OK button to this message's finishOnClose flag.
        activity.errorOkButton.setOnClickListener(new PincodeRegDismissClickListener(this));

        // The dialog is not shown once the activity is finishing.
        if (!activity.isFinishing()) activity.errorDialog.show();
    }
}
