/*
 * Keeps a NumericString value as a Java string and turns its content octets to and from text as
 * US-ASCII, one byte per character.
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class NumericString extends ASN1 {

	private String value;

	public NumericString() {
		type = ASN1Type.numericStringType;
	}

	public NumericString(String value) {
		this();
		this.value = value;
	}

	@Override
	protected void decodeContent(InputStream in, int len) throws IOException {
		// Exactly len content bytes are taken; a shorter stream ends in EOFException from
		// readFully.
		byte[] buff = new byte[len];
		ArrayUtils.readFully(buff, in);
		// Bytes above 0x7F decode to the replacement character U+FFFD.
		value = new String(buff, "US-ASCII");
	}

	@Override
	protected void encodeContent(OutputStream out) throws IOException {
		out.write(value.getBytes("US-ASCII"));
	}

	@Override
	public void setValue(Object obj) {
		value = (String) obj;
	}

	@Override
	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return super.toString() + "\"" + value + "\"";
	}
}
