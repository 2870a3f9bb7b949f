/*
 * Handles the OK button of the activity's shared message dialog: the dialog is always dismissed,
 * and for errors it is also cleared and the activity finishes as cancelled.
 */
package kr.co.talsalin.easyauth.activitys;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final PatternAuthErrorDialogRunnable owner;

    DismissClickListener(PatternAuthErrorDialogRunnable owner) { this.owner = owner; }

    @Override
    public void onClick(View v) {
        owner.activity.dialog.dismiss();
        if (owner.finishOnDismiss) {
            owner.activity.dialog = null;
            owner.activity.finishWithCancel();
        }
    }
}
