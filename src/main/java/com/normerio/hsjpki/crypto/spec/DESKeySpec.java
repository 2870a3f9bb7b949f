/*
 * Holds an 8-byte DES key copied from a caller array, plus static checks that read the caller's
 * array at an offset and turn bad indexes into InvalidKeyException2.
 */
package com.normerio.hsjpki.crypto.spec;

import com.normerio.hsjpki.crypto.InvalidKeyException2;

public class DESKeySpec implements KeySpec {

	public static final int KEY_SIZE = 8;
	private final byte[] key = new byte[KEY_SIZE];

	/**
	 * Bits 1 to 7 of a byte; bit 0 is the parity bit checked against their count.
	 */
	private static byte[] PARITY_MASKS = {
		(byte)0x02, (byte)0x04, (byte)0x08, (byte)0x10, (byte)0x20, (byte) 0x40, (byte)0x80
	};

	public DESKeySpec(byte[] keyBytes) throws InvalidKeyException2 {
		this(keyBytes, 0);
	}

	public DESKeySpec(byte[] keyBytes, int offset) throws InvalidKeyException2 {
		try {
			// A source shorter than offset plus 8 is rethrown as InvalidKeyException2.
			System.arraycopy(keyBytes, offset, key, 0, KEY_SIZE);
		} catch(ArrayIndexOutOfBoundsException e) {
			throw new InvalidKeyException2(e.getMessage());
		}
	}

	// 각 바이트의 1인 비트 수가 홀수(홀수 패리티)인지 확인한다.
	public static boolean isParityCorrect(byte[] keyBytes, int offset) throws InvalidKeyException2 {
		for(int j = 0; j < KEY_SIZE; j++) {
			int x = 0;
			try {
				for(int k = 0; k < PARITY_MASKS.length; k++) {
					if((keyBytes[j + offset] & PARITY_MASKS[k]) == PARITY_MASKS[k]) {
						x++;
					}
				}

				// An odd count needs bit 0 clear and an even count needs it set, so each byte must
				// hold an odd number of ones: 0x01 passes, 0x03 fails.
				if((x & 1) > 0) {
					if((keyBytes[j + offset] & 1) > 0) {
						return false;
					}
				} else if((keyBytes[j + offset] & 1) == 0) {
					return false;
				}
			} catch(Exception e) {
				throw new InvalidKeyException2(e.toString());
			}
		}

		return true;
	}

	// 패리티 비트를 제외한 각 바이트가 모두 0x00 또는 0xfe 쌍으로 이루어졌는지 확인한다.
	public static boolean isWeakKey(byte[] keyBytes, int offset) throws InvalidKeyException2 {
		try {
			// Bit 0 of each byte is dropped and byte pairs are joined: 0x01,0x01 gives 0, and
			// 0xFE,0xFF gives 0xfefe.
			int part1 = (keyBytes[offset] & 0xfe) << 8 | keyBytes[offset + 1] & 0xfe;
			int part2 = (keyBytes[offset + 2] & 0xfe) << 8 | keyBytes[offset + 3] & 0xfe;
			int part3 = (keyBytes[offset + 4] & 0xfe) << 8 | keyBytes[offset + 5] & 0xfe;
			int part4 = (keyBytes[offset + 6] & 0xfe) << 8 | keyBytes[offset + 7] & 0xfe;

			return(part1 == 0 || part1 == 0xfefe) && (part2 == 0 || part2 == 0xfefe) && (part3 == 0 || part3 == 0xfefe) && (part4 == 0 || part4 == 0xfefe);
		} catch(Exception e) {
			throw new InvalidKeyException2(e.toString());
		}
	}

	/**
	 * Returns the stored array itself, not a copy, so writes to it change this spec.
	 */
	public byte[] getKey() {
		return key;
	}
}
