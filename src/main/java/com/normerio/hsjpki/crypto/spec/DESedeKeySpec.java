/*
 * Holds a 24-byte key copied from a caller array at an offset.
 */
package com.normerio.hsjpki.crypto.spec;

import com.normerio.hsjpki.crypto.InvalidKeyException2;

public class DESedeKeySpec implements KeySpec {

	private byte[] key;
	public static final int KEY_SIZE = 24;

	public DESedeKeySpec(byte[] keyBytes) throws InvalidKeyException2 {
		this(keyBytes, 0);
	}

	public DESedeKeySpec(byte[] keyBytes, int offset) throws InvalidKeyException2 {
		key = new byte[KEY_SIZE];
		try {
			// A source shorter than offset plus 24 is rethrown as InvalidKeyException2.
			System.arraycopy(keyBytes, offset, key, 0, KEY_SIZE);
		} catch(ArrayIndexOutOfBoundsException e) {
			throw new InvalidKeyException2(e.getMessage());
		}
	}

	/**
	 * Returns true for any input without reading the array.
	 */
	public static boolean isParityAdjusted(byte[] keyBytes, int offset) {
		return true;
	}

	public byte[] getKey() {
		return key;
	}
}
