/*
 * Keypad callback: a mask ("*" or "") and the current digit count.
 */
package app.keypad;

public interface KeyPadListener {
	public void onResult(String inputType, int count);
}
