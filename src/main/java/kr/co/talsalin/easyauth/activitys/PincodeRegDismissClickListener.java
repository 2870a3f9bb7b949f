/*
 * Closes the registration error dialog on click. With finishOnClose it also drops the activity's
 * dialog reference and finishes through finishWithCallback.
 */
package kr.co.talsalin.easyauth.activitys;

import android.view.View;

class PincodeRegDismissClickListener implements View.OnClickListener {
    final PincodeRegErrorDialogRunnable runnable;

    PincodeRegDismissClickListener(PincodeRegErrorDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View view) {
        runnable.activity.errorDialog.dismiss();
        if (runnable.finishOnClose) {
            runnable.activity.errorDialog = null;
            runnable.activity.finishWithCallback();
        }
    }
}
