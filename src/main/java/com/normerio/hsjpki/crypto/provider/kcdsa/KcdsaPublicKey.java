/*
 * Represents a KCDSA public key as the value y plus domain parameters held by KeyHolder. The
 * byte-array constructor parses an outer pair of an algorithm sequence and a bit string, checking
 * count and type at each level. It takes prime, order and generator from the inner sequence, then
 * decodes y by parsing the bit-string contents again as ASN.1. Encodings are cloned on the way in
 * and on the way out.
 */
package com.normerio.hsjpki.crypto.provider.kcdsa;

import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.BitString;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.math.BigInteger;

public class KcdsaPublicKey extends KeyHolder implements PublicKey2 {
	private static final long serialVersionUID2 = -1636446097509837399L;
	private BigInteger y;
	/** The X.509 encoding the key was parsed from; null for a key built from its values. */
	private byte[] encoding;
	public KcdsaPublicKey(BigInteger y, KcdsaParameters params) {
		super(params);
		this.y = y;
	}
	/**
	 * Any mismatch throws ASN1Exception before setParams runs; the first element of the algorithm
	 * sequence is not checked.
	 */
	public KcdsaPublicKey(byte[] encoding) throws ASN1Exception {
		ASN1Info info = new ASN1Info(encoding);
		if (info.countComponents() != 2) {
			throw new ASN1Exception("KCDSA PulbicKey component count error");
		}
		if (!(info.getComponentAt(0) instanceof SEQUENCE)
		     || !(info.getComponentAt(1) instanceof BitString)) {
			throw new ASN1Exception("KCDSA PulbicKey component type error");
		}
		SEQUENCE paramSequence = (SEQUENCE)info.getComponentAt(0);
		BitString valueBits = (BitString)info.getComponentAt(1);
		if (2 != paramSequence.countComponents()) {
			throw new ASN1Exception("KCDSA PulbicKey param component count error");
		}
		if (!(paramSequence.getComponentAt(1) instanceof SEQUENCE)) {
			throw new ASN1Exception("KCDSA PulbicKey param component type error");
		}
		SEQUENCE paramSeq = (SEQUENCE)paramSequence.getComponentAt(1);
		if (3 != paramSeq.countComponents()) {
			throw new ASN1Exception("KCDSA PulbicKey param key component count error");
		}
		if (!(paramSeq.getComponentAt(0) instanceof INTEGER)
		     || !(paramSeq.getComponentAt(1) instanceof INTEGER)
		     || !(paramSeq.getComponentAt(2) instanceof INTEGER)) {
			throw new ASN1Exception("KCDSA PulbicKey param key component type error");
		}
		setParams(new KcdsaParameters(
			     (INTEGER)paramSeq.getComponentAt(0),
			     (INTEGER)paramSeq.getComponentAt(1),
			     (INTEGER)paramSeq.getComponentAt(2)));
		// Contents shorter than four bytes are rejected before the second parse is attempted.
		Object value = valueBits.getValue();
		if (!(value instanceof byte[]) || ((byte[])value).length < 4) {
			throw new ASN1Exception("KCDSA PulbicKey value length error");
		}
		// the bit string holds the DER INTEGER y, whose header is 3 or 4 bytes long
		y = (BigInteger)new ASN1Info((byte[])value).getRoot().getValue();
		// The clone keeps later changes to the caller's array out of what getEncoded returns.
		this.encoding = encoding.clone();
	}
	@Override
	public String getAlgorithm() {
		return "KCDSA";
	}
	@Override
	public byte[] getEncoded() {
		// Returns a fresh copy on each call, or null when the key was built from y and parameters.
		return encoding == null ? null : encoding.clone();
	}
	@Override
	public String getFormat() {
		return "X.509";
	}
	public BigInteger getY() {
		return y;
	}
}
