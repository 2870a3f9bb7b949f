/*
 * Runnable posted after a successful registration that calls the page's JavaScript function named
 * by the activity's callbackName.
 */
package kr.co.talsalin.easyauth.activitys;

class LoginCallbackRunnable implements Runnable {
    final FidoListener ownerListener;
    LoginCallbackRunnable(FidoListener ownerListener) {
        this.ownerListener = ownerListener;
    }

    public void run() {
        MainActivity.webView.loadUrl("javascript:" + ownerListener.owner.callbackName + "();");
    }
}
