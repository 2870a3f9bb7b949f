/*
 * Holds a password array; the constructor and getPassword pass the same array, not a copy.
 */
package com.normerio.hsjpki.crypto.spec;

public class PBEKeySpec implements KeySpec {

	private char[] password;

	public PBEKeySpec(char[] password) {
		this.password = password;
	}

	public char[] getPassword() {
		return password;
	}
}
