/*
 * Closes the activity's shared notification dialog when OK is tapped, and when the posting task's
 * clear flag is set, drops the dialog and finishes the activity as cancelled.
 */
package kr.co.talsalin.easyauth.activitys;

import android.view.View;

class DialogDismissListener implements View.OnClickListener {
    final ShowDialogTask task;
    DialogDismissListener(ShowDialogTask task) {
        this.task = task;
    }
    @Override
    public void onClick(View v) {
        this.task.activity.notiDialog.dismiss();
        if(this.task.clearDialog) {
            this.task.activity.notiDialog = null;
            this.task.activity.finishCancelled();
        }
    }
}
