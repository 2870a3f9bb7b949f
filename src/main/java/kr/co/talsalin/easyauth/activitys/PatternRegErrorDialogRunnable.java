/*
 * Fills the activity's shared notice dialog with a message and a dismiss listener, and shows it
 * only while the activity is not finishing; showErrorDialog posts it after a 100 ms delay.
 */
package kr.co.talsalin.easyauth.activitys;

class PatternRegErrorDialogRunnable implements Runnable {
    final PatternRegActivity activity;
    final String message;
    final boolean finishOnDismiss;

    PatternRegErrorDialogRunnable(PatternRegActivity activity, String message, boolean finishOnDismiss) {
        this.activity = activity;
        this.message = message;
        this.finishOnDismiss = finishOnDismiss;
    }

    @Override
    public void run() {
        activity.dialogText.setText(message);
        activity.dialogButton.setOnClickListener(new PatternRegDismissClickListener(this));
        if(!activity.isFinishing()) {
            activity.dialog.show();
        }
    }
}
