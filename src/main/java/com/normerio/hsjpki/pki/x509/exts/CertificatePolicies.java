package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.x509.X509BasicExtension;
import com.normerio.hsjpki.pki.x509.X509ExtensionException;

/**
 * CertificatePolicies ::= SEQUENCE OF PolicyInformation; kept as read.
 */
public class CertificatePolicies extends X509BasicExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.32", "CertificatePolicies");

	private ASN1 value;

	public CertificatePolicies() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}

	@Override
	public void setValue(ASN1 value) throws X509ExtensionException {
		if (!value.isType(ASN1Type.sequenceType))
			throw new X509ExtensionException(OID.getName() + " 값은 SEQUENCE여야 합니다.");
		this.value = value;
	}

	@Override
	public ASN1 getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return OID.hashCode();
	}

	@Override
	public String toString() {
		return "CertificatePolicies: " + value;
	}
}
