/*
 * Encodes an ASN.1 BOOLEAN as a single content octet held as a Java boolean.
 */
package com.normerio.hsjpki.pki.asn1;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BOOLEAN extends ASN1 {

	private boolean value = false;

	protected BOOLEAN() {
		type = ASN1Type.booleanType;
	}

	public BOOLEAN(boolean val) {
		this();
		this.value = val;
	}

	@Override
	protected void decodeContent(
		InputStream in,
		int length) throws ASN1Exception, IOException {
		if (length != 1) {
			throw new ASN1Exception(
				"Boolean의 길이가 1이 아님. 현재 길이 = " + length);
		}
		int val = in.read();
		// Any non-zero octet reads as true, while encoding always writes 0xFF or 0x00.
		value = (val == 0) ? false : true;
	}

	@Override
	protected void encodeContent(OutputStream out) throws IOException {
		out.write((value ? 0xFF : 0x00));
	}

	@Override
	public void setValue(Object val) {
		// val must be a Boolean; any other type throws ClassCastException.
		value = ((Boolean)val).booleanValue();
	}

	@Override
	public Object getValue() {
		return new Boolean(value);
	}

	@Override
	public String toString() {
		return super.toString() + value;
	}
}
