/*
 * Long press on the delete button empties the shared input buffer, then tells the listener with an
 * empty mask and the count, now 0.
 */
package app.keypad;

import android.view.View;

class ClearLongClickListener implements View.OnLongClickListener {
	final KeyPadBase keyPad;

	ClearLongClickListener(KeyPadBase keyPad) {
		this.keyPad = keyPad;
	}

	@Override
	public boolean onLongClick(View v) {
		this.keyPad.inputBuffer.clear();
		this.keyPad.listener.onResult("", this.keyPad.inputBuffer.inputCount);
		return false;
	}
}
