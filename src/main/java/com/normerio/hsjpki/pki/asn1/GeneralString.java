/*
 * Holds an ASN.1 GeneralString as a Java String. Content octets are turned into text, and back
 * again, with the platform default charset via new String(byte[]) and getBytes().
 */
package com.normerio.hsjpki.pki.asn1;

import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GeneralString extends ASN1 {

	private String value;

	protected GeneralString() {
		super();
		type = ASN1Type.generalStringType;
	}

	public GeneralString(String value) {
		this();
		this.value = value;
	}

	@Override
	protected void decodeContent(InputStream in, int len) throws IOException {
		// The buffer is exactly len octets, the content length of the element.
		byte buf[] = new byte[len];
		ArrayUtils.readFully(buf, in);
		value = new String(buf);
	}

	@Override
	protected void encodeContent(OutputStream out) throws IOException {
		// value must be set before encoding, because the protected no-arg constructor leaves it
		// null until decodeContent or setValue runs.
		out.write(value.getBytes());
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
