/*
 * Converts bytes to upper-case hex text, two digits per byte. It parses hex text of either case
 * back to bytes and rejects odd lengths and non-hex characters.
 */
package com.normerio.hsjpki.process;

/**
 * 16진 문자열 <-> 바이트.
 */
public final class HexCodec {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private HexCodec() {
	}

	public static String encode(byte[] data) {
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			// The mask strips the sign extension of negative bytes. For 0xAB, which is -85: -85 >>
			// 4 is -6, and -6 & 0xF is 10, giving 'A'; the low nibble then gives 'B'.
			out[2 * i] = DIGITS[(data[i] >> 4) & 0xF];
			out[2 * i + 1] = DIGITS[data[i] & 0xF];
		}
		return new String(out);
	}

	public static byte[] decode(String hex) {
		if (hex.length() % 2 != 0)
			throw new IllegalArgumentException("16진 문자열의 길이가 홀수입니다.");
		byte[] out = new byte[hex.length() / 2];
		for (int i = 0; i < out.length; i++) {
			int hi = Character.digit(hex.charAt(2 * i), 16);
			int lo = Character.digit(hex.charAt(2 * i + 1), 16);
			if (hi < 0 || lo < 0)
				throw new IllegalArgumentException("16진 문자가 아닙니다: " + hex.substring(2 * i, 2 * i + 2));
			// Two digits form one byte: "1f" gives 1 << 4 | 15 = 0x1F. An empty string yields an
			// empty array.
			out[i] = (byte) (hi << 4 | lo);
		}
		return out;
	}
}
