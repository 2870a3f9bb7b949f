/*
 * Delete button tap handler: each click removes the last entered digit via deleteLast.
 */
package app.keypad;

import android.view.View;

class BackspaceClickListener implements View.OnClickListener {
	final KeyPadBase keyPad;

	BackspaceClickListener(KeyPadBase keyPad) {
		this.keyPad = keyPad;
	}

	@Override
	public void onClick(View v) {
		this.keyPad.deleteLast();
	}
}
