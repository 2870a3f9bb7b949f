/*
 * Subclass of KcdsaPrivateKey that makes the protected parsing constructor publicly reachable;
 * every override forwards to the superclass unchanged.
 */
package com.normerio.hsjpki.crypto.provider.wrappers;

import com.normerio.hsjpki.crypto.provider.kcdsa.KcdsaParameters;
import com.normerio.hsjpki.crypto.provider.kcdsa.KcdsaPrivateKey;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;

import java.math.BigInteger;

public class KcdsaPrivateKeyWrapper extends KcdsaPrivateKey {
	public KcdsaPrivateKeyWrapper(BigInteger privateValue, KcdsaParameters params) {
		super(privateValue, params);
	}
	/**
	 * Parsing, validation and ASN1Exception behaviour are exactly those of the superclass
	 * constructor.
	 */
	public KcdsaPrivateKeyWrapper(byte[] keyInfo, byte[] publicValue) throws ASN1Exception {
		super(keyInfo, publicValue);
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
	public BigInteger getPrivateValue() {
		return super.getPrivateValue();
	}
}
