/*
 * Runnable that calls the page's JavaScript function named by the activity's callbackName, with no
 * arguments, on the shared WebView.
 */
package kr.co.talsalin.easyauth.activitys;

class DeleteCallbackRunnable implements Runnable {
    final FidoListener ownerListener;
    DeleteCallbackRunnable(FidoListener ownerListener) {
        this.ownerListener = ownerListener;
    }

    public void run() {
        MainActivity.webView.loadUrl("javascript:" + ownerListener.owner.callbackName + "();");
    }
}
