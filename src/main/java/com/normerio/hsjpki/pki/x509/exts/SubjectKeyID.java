/*
 * Keeps the SubjectKeyIdentifier OCTET STRING contents as a byte array, and getValue wraps them in
 * a new OctetString.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.x509.X509BasicExtension;
import com.normerio.hsjpki.pki.x509.X509ExtensionException;

/**
 * SubjectKeyIdentifier ::= OCTET STRING
 */
public class SubjectKeyID extends X509BasicExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.14", "SubjectKeyIdentifier");

	private byte[] keyId;

	public SubjectKeyID() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}

	@Override
	public void setValue(ASN1 value) throws X509ExtensionException {
		if (!value.isType(ASN1Type.octetStringType))
			throw new X509ExtensionException(OID.getName() + " 값은 OCTET STRING이어야 합니다.");
		// Only an OCTET STRING gets past the check above, and its value is taken as the raw key
		// identifier bytes.
		keyId = (byte[]) value.getValue();
	}

	@Override
	public ASN1 getValue() {
		return new OctetString(keyId);
	}

	@Override
	public int hashCode() {
		return OID.hashCode();
	}

	@Override
	public String toString() {
		// Prints the bytes as one unsigned hex number, so leading zeros vanish. For example, the
		// bytes 0x0A 0xBC print as "abc".
		return "SubjectKeyIdentifier: " + new java.math.BigInteger(1, keyId).toString(16);
	}
}
