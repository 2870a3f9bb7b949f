/*
 * Handles the notice dialog's OK button: it always dismisses the dialog, and when the owning
 * runnable asked to finish, it clears the dialog reference and cancels the activity.
 */
package kr.co.talsalin.easyauth.activitys;

import android.view.View;

class PatternRegDismissClickListener implements View.OnClickListener {
    final PatternRegErrorDialogRunnable owner;

    PatternRegDismissClickListener(PatternRegErrorDialogRunnable r) {
        owner = r;
    }

    @Override
    public void onClick(View view) {
        owner.activity.dialog.dismiss();
        if (owner.finishOnDismiss) {
            owner.activity.dialog = null;
            owner.activity.cancelAndFinish();
        }
    }
}
