package app.activation.ui;

import android.content.Context;

/**
 * Alert type dialogs
 *
 */
public class AlertDialogs extends DialogBase {

	/**
	 * Shows a dialog
	 *
	 * @param context the context of the dialog
	 * @param title the dialog title
	 * @param message the dialog message
	 * @param callback the dialog result
	 */
	public static void show( Context context, String title, String message, DialogCallback callback )
	{
		showDialog( context, title, message, callback, null, DialogBase.okLabel, DialogBase.cancelLabel );
	}

	public static void showError( Context context, String error )
	{
		show( context, "ERROR", error, null );
	}


}
