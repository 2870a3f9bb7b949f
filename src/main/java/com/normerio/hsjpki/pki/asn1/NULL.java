/*
 * Represents ASN.1 NULL, which has no content octets. Decoding reads nothing, encoding writes
 * nothing, setValue ignores its argument and getValue returns null.
 */
package com.normerio.hsjpki.pki.asn1;

import java.io.InputStream;
import java.io.OutputStream;

public class NULL extends ASN1  {

	public NULL() {
		super();
		type = ASN1Type.nullType;
	}

	@Override
	protected void decodeContent(InputStream in, int len) {
	}

	@Override
	protected void encodeContent(OutputStream out) {
	}

	@Override
	public void setValue(Object obj) {
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public String toString() {
		return super.toString() + "null";
	}

}
