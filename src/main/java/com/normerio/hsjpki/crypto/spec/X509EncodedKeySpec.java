/*
 * Wraps already encoded key bytes, kept and returned as given, and reports their format as
 * "X.509".
 */
package com.normerio.hsjpki.crypto.spec;

public class X509EncodedKeySpec extends EncodedKeySpec {

	private byte[] encoded;

	public X509EncodedKeySpec(byte[] encoded) {
		this.encoded = encoded;
	}

	@Override
	public final String getFormat() {
		return "X.509";
	}

	@Override
	public byte[] getEncoded() {
		return encoded;
	}
}
