/*
 * Reads the CRL entry reason, an ENUMERATED, into an int, and getValue re-encodes it as a new
 * ENUMERATED. Before setValue runs, the reason is 0.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.ENUMERATED;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.x509.X509BasicExtension;
import com.normerio.hsjpki.pki.x509.X509ExtensionException;

/**
 * CRLReason ::= ENUMERATED (CRL entry extension)
 */
public class ReasonCode extends X509BasicExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.21", "ReasonCode");

	private int reason;

	public ReasonCode() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}

	@Override
	public void setValue(ASN1 value) throws X509ExtensionException {
		if (!value.isType(ASN1Type.enumeratedType))
			throw new X509ExtensionException(OID.getName() + " 값은 ENUMERATED여야 합니다.");
		// The type check above lets only ENUMERATED values reach this line, where the value is
		// taken as an Integer and unboxed.
		reason = ((Integer) value.getValue()).intValue();
	}

	@Override
	public ASN1 getValue() {
		return new ENUMERATED(reason);
	}

	@Override
	public int hashCode() {
		// Hashes by OID alone, so every ReasonCode hashes alike, whatever its reason.
		return OID.hashCode();
	}

	@Override
	public String toString() {
		return "ReasonCode: " + reason;
	}
}
