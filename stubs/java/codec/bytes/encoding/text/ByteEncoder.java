/*
 * Stand-in for codec.bytes.encoding.text.ByteEncoder, a text codec library that no registry serves; hsjpki's
 * E2EClientCrypto calls encode(byte[]) for its debug output. Bytes as upper-case hex.
 */
package codec.bytes.encoding.text;

/**
 * Bytes as text (upper-case hex).
 */
public final class ByteEncoder {

	private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

	private ByteEncoder() {
	}

	public static String encode(byte[] data) {
		if (data == null)
			return null;
		char[] out = new char[data.length * 2];
		for (int i = 0; i < data.length; i++) {
			out[2 * i] = DIGITS[(data[i] >> 4) & 0xF];
			out[2 * i + 1] = DIGITS[data[i] & 0xF];
		}
		return new String(out);
	}
}
