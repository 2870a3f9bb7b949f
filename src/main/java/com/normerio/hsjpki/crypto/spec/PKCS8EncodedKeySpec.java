/*
 * Wraps already encoded key bytes, kept and returned as given, and reports their format as
 * "PKCS#8".
 */
package com.normerio.hsjpki.crypto.spec;

public class PKCS8EncodedKeySpec extends EncodedKeySpec {

	private byte[] encoded;

	public PKCS8EncodedKeySpec(byte[] encoded) {
		this.encoded = encoded;
	}

	@Override
	public final String getFormat() {
		return "PKCS#8";
	}

	@Override
	public byte[] getEncoded() {
		return encoded;
	}
}
