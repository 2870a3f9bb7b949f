/*
 * Fires one second after a failed read and hands off from the Timer thread to the UI thread by
 * posting on the status TextView.
 */
package kr.co.talsalin.easyauth.activitys;

import java.util.TimerTask;

class RetryStatusTask extends TimerTask {
    final FidoListener ownerListener;
    final int errorCode;
    RetryStatusTask(FidoListener ownerListener, int errorCode) {
        this.ownerListener = ownerListener; this.errorCode = errorCode;
    }
    public void run() {
        ownerListener.owner.statusText.post(new StatusUpdateTask(this));
    }
}
