/*
 * Digit button tap handler that passes the tapped view to onButtonClick, which appends its id.
 */
package app.keypad;

import android.view.View;

class NumberClickListener implements View.OnClickListener {
	final KeyPadBase keyPad;
	NumberClickListener(KeyPadBase keyPad) {
		this.keyPad = keyPad;
	}

	@Override
	public void onClick(View v) {
		this.keyPad.onButtonClick(v);
	}
}
