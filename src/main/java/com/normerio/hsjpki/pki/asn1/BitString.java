/*
 * Holds a BIT STRING as a byte array plus a count of unused trailing bits. decodeContent splits
 * the first content octet off as that count, and encodeContent puts it back in front. The String
 * constructor and getBinaryString convert between the bytes and '0'/'1' text, with the first bit
 * in the top bit of the first byte.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * BIT STRING. getValue() gives the bits' bytes without the unused-bits octet.
 */
public class BitString extends ASN1 {

	private byte[] value = new byte[0];
	private int unusedBits;

	public BitString() {
		type = ASN1Type.bitStringType;
	}

	public BitString(byte[] value) {
		this();
		this.value = value;
	}

	/** bits as '0'/'1' characters, first bit first */
	public BitString(String bits) {
		this();
		int n = bits.length();
		// Bits are packed eight per byte, with the first bit at 0x80; for example, "101" gives one
		// byte 0xA0 and unusedBits 5.
		value = new byte[(n + 7) / 8];
		for (int i = 0; i < n; i++) {
			if (bits.charAt(i) == '1')
				value[i / 8] |= (byte) (0x80 >> (i % 8));
		}
		unusedBits = value.length * 8 - n;
	}

	@Override
	protected void decodeContent(InputStream in, int len) throws ASN1Exception, IOException {
		if (len < 1)
			throw new ASN1Exception("BIT STRING 길이가 0입니다.");
		unusedBits = in.read();
		value = new byte[len - 1];
		ArrayUtils.readFully(value, in);
	}

	@Override
	protected void encodeContent(OutputStream out) throws IOException {
		byte[] content = new byte[value.length + 1];
		content[0] = (byte) unusedBits;
		System.arraycopy(value, 0, content, 1, value.length);
		out.write(content);
	}

	/** 비트 문자열 ("0101..."), first bit first, without the unused bits */
	public String getBinaryString() {
		int n = value.length * 8 - unusedBits;
		StringBuffer sb = new StringBuffer(n);
		for (int i = 0; i < n; i++)
			sb.append((value[i / 8] & (0x80 >> (i % 8))) != 0 ? '1' : '0');
		return sb.toString();
	}

	@Override
	public void setValue(Object v) {
		// A new value resets unusedBits to zero, so every bit of every byte counts.
		value = (byte[]) v;
		unusedBits = 0;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return super.toString() + getBinaryString();
	}
}
