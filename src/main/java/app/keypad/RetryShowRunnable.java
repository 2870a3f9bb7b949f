/*
 * Delayed retry for show: logs the attempt count, then calls show, which may post another retry.
 */
package app.keypad;

class RetryShowRunnable implements Runnable {
	final KeyPadBase keyPad;
	
	RetryShowRunnable(KeyPadBase keyPad) {
		this.keyPad = keyPad;
	}
	
	@Override
	public void run() {
		this.keyPad.debugLog(this.keyPad.tag, "ShowKeyPad() : CALL ShowKeyPad() RUN_COUNT=" + this.keyPad.runCount);
		this.keyPad.show();
	}
}
