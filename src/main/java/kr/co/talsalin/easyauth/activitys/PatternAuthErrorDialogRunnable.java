/*
 * Shows a message in PatternAuthActivity's shared dialog with a fresh DismissClickListener,
 * skipping the show if the activity is finishing; finishOnDismiss decides whether dismissing also
 * ends the activity.
 */
package kr.co.talsalin.easyauth.activitys;

class PatternAuthErrorDialogRunnable implements Runnable {
    final PatternAuthActivity activity;
    final String message;
    final boolean finishOnDismiss;

    PatternAuthErrorDialogRunnable(PatternAuthActivity activity, String message, boolean finishOnDismiss) {
        this.activity = activity;
        this.message = message;
        this.finishOnDismiss = finishOnDismiss;
    }

    @Override
    public void run() {
        activity.dialogText.setText(message);
        activity.dialogOkButton.setOnClickListener(new DismissClickListener(this));
        if (!activity.isFinishing()) activity.dialog.show();
    }
}
