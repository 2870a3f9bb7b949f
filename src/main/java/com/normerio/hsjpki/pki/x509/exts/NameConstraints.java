package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.x509.X509BasicExtension;
import com.normerio.hsjpki.pki.x509.X509ExtensionException;

/**
 * NameConstraints ::= SEQUENCE { [0] permittedSubtrees, [1] excludedSubtrees }; kept as read.
 */
public class NameConstraints extends X509BasicExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.30", "NameConstraints");

	private ASN1 value;

	public NameConstraints() {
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
		return "NameConstraints: " + value;
	}
}
