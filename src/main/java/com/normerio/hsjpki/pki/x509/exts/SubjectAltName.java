package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.GeneralNames;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.x509.X509BasicExtension;
import com.normerio.hsjpki.pki.x509.X509ExtensionException;

/**
 * SubjectAltName ::= GeneralNames
 */
public class SubjectAltName extends X509BasicExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.17", "SubjectAltName");

	private GeneralNames names;

	public SubjectAltName() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}

	@Override
	public void setValue(ASN1 value) throws X509ExtensionException {
		if (!value.isType(ASN1Type.sequenceType))
			throw new X509ExtensionException(OID.getName() + " 값은 SEQUENCE여야 합니다.");
		names = new GeneralNames(value);
	}

	@Override
	public ASN1 getValue() {
		return names.toAsn1();
	}

	@Override
	public int hashCode() {
		return OID.hashCode();
	}

	@Override
	public String toString() {
		return "SubjectAltName: " + names;
	}
}
