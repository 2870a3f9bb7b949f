/*
 * Sort button tap handler: reshuffles the digit buttons and reapplies popup positions.
 */
package app.keypad;

import android.view.View;

class ShuffleClickListener implements View.OnClickListener {
	final KeyPadBase keyPad;

	ShuffleClickListener(KeyPadBase keyPad) {
		this.keyPad = keyPad;
	}

	@Override
	public void onClick(View v) {
		this.keyPad.shuffleNumbers();
	}
}
