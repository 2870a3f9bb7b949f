package app.activation.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * Base of the activation dialogs: builds an alert with an OK and a cancel button that report to a callback.
 */
public class DialogBase {

	public static String okLabel = "OK";
	public static String cancelLabel = "Cancel";

	public enum DialogResult {
		OK, CANCEL
	}

	public interface DialogCallback {
		void onResult(DialogResult result);
	}

	protected static void showDialog(Context context, String title, String message, DialogCallback callback, View view, String ok, String cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message).setCancelable(false);
		if (view != null) {
			builder.setView(view);
		}
		builder.setPositiveButton(ok, new OkClickListener(callback));
		if (cancel != null) {
			builder.setNegativeButton(cancel, new CancelClickListener(callback));
		}
		builder.show();
	}
}
