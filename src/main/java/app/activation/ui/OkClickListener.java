package app.activation.ui;

import android.content.DialogInterface;

class OkClickListener implements DialogInterface.OnClickListener {
    /**
     * Callback to call when the dialog is closed.
     */
    private final DialogBase.DialogCallback callback;

    /**
     * Constructor
     *
     * @param callback the callback
     */
    OkClickListener( DialogBase.DialogCallback callback )
    {
        this.callback = callback;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick( DialogInterface dialog, int which )
    {
        if ( callback != null )
        {
            callback.onResult( DialogBase.DialogResult.OK );
        }
        dialog.dismiss();
    }

}
