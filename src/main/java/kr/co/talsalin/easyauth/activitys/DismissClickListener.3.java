package kr.co.talsalin.easyauth.activitys;

import android.view.View;

class DismissClickListener implements View.OnClickListener {
    final ErrorDialogRunnable runnable;

    DismissClickListener(ErrorDialogRunnable runnable) {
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
