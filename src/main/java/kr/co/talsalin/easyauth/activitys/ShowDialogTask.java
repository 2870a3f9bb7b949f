/*
 * Shows a message in the activity's shared notification dialog, wiring OK to a
 * DialogDismissListener that reads the clear flag; nothing is shown once the activity is
 * finishing.
 */
package kr.co.talsalin.easyauth.activitys;

class ShowDialogTask implements Runnable {
    final  PincodeAuthActivity activity;
    final String message;
    final boolean clearDialog;
    ShowDialogTask(PincodeAuthActivity activity, String message, boolean clear) {
        this.activity = activity;
        this.message = message;
        this.clearDialog = clear;
    }
    @Override
    public void run() {
        activity.notiText.setText(this.message);
        activity.notiButton.setOnClickListener(new DialogDismissListener(this));
        if(!activity.isFinishing())
            activity.notiDialog.show();
    }
}
