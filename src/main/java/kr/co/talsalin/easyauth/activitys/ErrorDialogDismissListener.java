/*
 * Handles the notification's OK button. It always dismisses the notification, then either closes
 * the activity through closeAndNotify or, when closeOnDismiss is false, only dismisses the
 * fingerprint dialog.
 */
package kr.co.talsalin.easyauth.activitys;

import android.view.View;

class ErrorDialogDismissListener implements View.OnClickListener {
    final ErrorDialogRunnable runnable;
    ErrorDialogDismissListener(ErrorDialogRunnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void onClick(View view) {
        runnable.owner.notiDialog.dismiss();

        if (runnable.closeOnDismiss) {
            // Nulling notiDialog here means onDestroy finds nothing left to cancel for it.
            runnable.owner.notiDialog = null;
            runnable.owner.closeAndNotify();
        } else {
            runnable.owner.dialog.dismiss();
        }
    }
}
