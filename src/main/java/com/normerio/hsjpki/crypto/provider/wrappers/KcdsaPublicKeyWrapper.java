/*
 * Subclass of KcdsaPublicKey whose constructors and overrides all delegate to the superclass. Its
 * behaviour, including the copies made by getEncoded, is identical.
 */
package com.normerio.hsjpki.crypto.provider.wrappers;

import com.normerio.hsjpki.crypto.provider.kcdsa.KcdsaParameters;
import com.normerio.hsjpki.crypto.provider.kcdsa.KcdsaPublicKey;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;

import java.math.BigInteger;

public class KcdsaPublicKeyWrapper extends KcdsaPublicKey {
	public KcdsaPublicKeyWrapper(BigInteger y, KcdsaParameters params) {
		super(y, params);
	}
	public KcdsaPublicKeyWrapper(byte[] encodedKey) throws ASN1Exception {
		super(encodedKey);
	}
	@Override
	public String getAlgorithm() {
		return super.getAlgorithm();
	}
	@Override
	public byte[] getEncoded() {
		return super.getEncoded();
	}
	@Override
	public String getFormat() {
		return super.getFormat();
	}
	@Override
	public BigInteger getY() {
		return super.getY();
	}
}
