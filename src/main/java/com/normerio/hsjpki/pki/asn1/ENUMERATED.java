/*
 * Holds an ASN.1 ENUMERATED value as a Java int and turns it into, or reads it from, the content
 * octets in two's-complement form. The constructor sets the element type to
 * ASN1Type.enumeratedType.
 */
package com.normerio.hsjpki.pki.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ENUMERATED extends ASN1 {

	private int value = -1;

	protected ENUMERATED() {
		super();
		type = ASN1Type.enumeratedType;
	}

	public ENUMERATED(int value) {
		this();
		this.value = value;
	}

	@Override
	protected void decodeContent(InputStream in, int len) throws ASN1Exception, IOException {
		// Content longer than five octets is rejected. The first octet is sign-extended through
		// the byte cast, and each later octet is masked to 0..255 and shifted in. For content FF
		// 7F this gives -1, then (-1 << 8) | 0x7F = -129.
		if (len > 5)
			throw new ASN1Exception("ASN.1 ENUMERATED 타입으로는 너무 큰 정수입니다. 현재 길이 =" + len);
		value = 0;
		for (int i = 0; i < len; i++)
			value = i == 0 ? (byte) in.read() : value << 8 | in.read() & 0xFF;

	}

	@Override
	protected void encodeContent(OutputStream out) throws IOException {
		int buff = value;
		do {
			out.write(buff);
			byte last = (byte) buff;
			buff >>= 8;
			// The loop stops once only sign bits remain, meaning 0 or -1. One extra sign octet is
			// written when the last octet's top bit disagrees with the sign. For 128 the octet
			// 0x80 reads as negative while buff is 0, so 0x00 is added.
			if (buff == 0 || buff == -1) {
				if ((buff == 0 && last < 0) || (buff == -1 && last >= 0))
					out.write(buff);
				break;
			}
		} while (true);
	}

	@Override
	public void setValue(Object obj) {
		// obj must be an Integer. A null fails with a NullPointerException when unboxed, and any
		// other type fails with a ClassCastException.
		value = ((Integer) obj).intValue();
	}

	@Override
	public Object getValue() {
		return new Integer(value);
	}

	@Override
	public String toString() {
		return super.toString() + value;
	}
}
