/*
 * Runs on the UI thread after a failed read. It restores the hint text and primary colour, then
 * dismisses the prompt for codes 5, 6 or 7, closes the activity for 10, and otherwise leaves the
 * prompt open for another try.
 */
package kr.co.talsalin.easyauth.activitys;

import kr.co.talsalin.easyauth.R;

class StatusUpdateTask implements Runnable {
    final RetryStatusTask ownerTask;
    StatusUpdateTask(RetryStatusTask ownerTask) {
        this.ownerTask = ownerTask;
    }

    public void run() {
        ownerTask.ownerListener.owner.statusText.setText(ownerTask.ownerListener.owner.getResources().getString(R.string.auth_fingerprint_dlg_hint));
        ownerTask.ownerListener.owner.statusText.setTextColor(ownerTask.ownerListener.owner.getResources().getColor(R.color.colorPrimary));

        switch (ownerTask.errorCode) {
            case 5:
            case 6:
            case 7:
                ownerTask.ownerListener.owner.dialog.dismiss();
                break;
            case 10:
                ownerTask.ownerListener.owner.closeAndNotify();
                break;
            default:
                break;
        }
    }
}
