/*
 * Represents a KCDSA private key as a private value x plus domain parameters held by KeyHolder. A
 * key is built either from x and a KcdsaParameters, or by parsing an encoding. Parsing checks the
 * count and type at each level before it reads the prime, order and generator, then takes x from
 * the octet string. Only the parsing path records an encoding, so getEncoded returns null for a
 * key built from values.
 */
package com.normerio.hsjpki.crypto.provider.kcdsa;

import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.math.BigInteger;

public class KcdsaPrivateKey extends KeyHolder implements PrivateKey2 {
	private static final long serialVersionUID2 = -1904187446903123269L;
	private BigInteger privateValue;
	private byte[] encoded = null;
	public KcdsaPrivateKey(BigInteger privateValue, KcdsaParameters params) {
		super(params);
		this.privateValue = privateValue;
	}
	/**
	 * Each failed count or type check throws ASN1Exception, so setParams and privateValue are
	 * reached only for input shaped as expected. The stored encoding is the array passed in,
	 * assigned without copying.
	 */
	protected KcdsaPrivateKey(byte[] keys, byte[] encoding) throws ASN1Exception {
		encoded = keys;
		// INTEGER, SEQUENCE{..., SEQUENCE{p, q, g}}, OCTET STRING
		ASN1Info info = new ASN1Info(keys);
		if (info.countComponents() != 3) {
			throw new ASN1Exception("KCDSA component count error");
		}
		if (!(info.getComponentAt(0) instanceof INTEGER)
		     || !(info.getComponentAt(1) instanceof SEQUENCE)
		     || !(info.getComponentAt(2) instanceof OctetString)) {
			throw new ASN1Exception("KCDSA component type error");
		}
		INTEGER version = (INTEGER)info.getComponentAt(0);
		SEQUENCE paramSequence = (SEQUENCE)info.getComponentAt(1);
		OctetString valueOctets = (OctetString)info.getComponentAt(2);
		// The middle sequence must hold exactly two parts; only the second, the parameter
		// sequence, is inspected.
		if (2 != paramSequence.countComponents()) {
			throw new ASN1Exception("KCDSA param component count error");
		}
		if (!(paramSequence.getComponentAt(1) instanceof SEQUENCE)) {
			throw new ASN1Exception("KCDSA param component type error");
		}
		SEQUENCE paramSeq = (SEQUENCE)paramSequence.getComponentAt(1);
		if (3 != paramSeq.countComponents()) {
			throw new ASN1Exception("KCDSA param key component count error");
		}
		if (!(paramSeq.getComponentAt(0) instanceof INTEGER)
		     || !(paramSeq.getComponentAt(1) instanceof INTEGER)
		     || !(paramSeq.getComponentAt(2) instanceof INTEGER)) {
			throw new ASN1Exception("KCDSA param key component type error");
		}
		setParams(new KcdsaParameters(
			     (INTEGER)paramSeq.getComponentAt(0),
			     (INTEGER)paramSeq.getComponentAt(1),
			     (INTEGER)paramSeq.getComponentAt(2)));
		// Skips the first two content bytes and reads the rest as an unsigned big-endian number.
		// Example: 2 + 20 content bytes give an x of at most 160 bits; exactly two bytes leave an
		// empty array, and x becomes 0.
		Object value = valueOctets.getValue();
		if (!(value instanceof byte[]) || ((byte[])value).length < 2) {
			throw new ASN1Exception("KCDSA private value length error");
		}
		byte[] vals = (byte[])value;
		byte[] privVal = new byte[vals.length - 2];
		for (int i = 0; i < privVal.length; i++) {
			privVal[i] = vals[i + 2];
		}
		privateValue = new BigInteger(1, privVal);
	}
	@Override
	public String getAlgorithm() {
		return "KCDSA";
	}
	@Override
	public byte[] getEncoded() {
		return encoded;
	}
	@Override
	public String getFormat() {
		return "PKCS#8";
	}
	public BigInteger getPrivateValue() {
		return privateValue;
	}
}
