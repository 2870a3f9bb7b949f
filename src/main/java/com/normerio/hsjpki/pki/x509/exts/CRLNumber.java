/*
 * Reads the CRLNumber extension value from an INTEGER into a BigInteger, and getValue builds a
 * fresh INTEGER from that number.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.x509.X509BasicExtension;
import com.normerio.hsjpki.pki.x509.X509ExtensionException;

/**
 * CRLNumber ::= INTEGER
 */
public class CRLNumber extends X509BasicExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.20", "CRLNumber");

	private java.math.BigInteger number;

	public CRLNumber() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}

	@Override
	public void setValue(ASN1 value) throws X509ExtensionException {
		// Anything but an INTEGER is refused before the cast below, so number is only ever
		// assigned from an INTEGER's value.
		if (!value.isType(ASN1Type.integerType))
			throw new X509ExtensionException(OID.getName() + " 값은 INTEGER여야 합니다.");
		number = (java.math.BigInteger) value.getValue();
	}

	@Override
	public ASN1 getValue() {
		return new INTEGER(number);
	}

	@Override
	public int hashCode() {
		// Hashes by OID alone, so every CRLNumber hashes alike, whatever its number.
		return OID.hashCode();
	}

	@Override
	public String toString() {
		return "CRLNumber: " + number;
	}
}
