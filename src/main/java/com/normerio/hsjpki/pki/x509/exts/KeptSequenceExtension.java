package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.x509.X509BasicExtension;
import com.normerio.hsjpki.pki.x509.X509ExtensionException;

/**
 * An extension whose value is a SEQUENCE that nothing reads further: it is checked, kept as read and given back.
 */
public abstract class KeptSequenceExtension extends X509BasicExtension {

	private ASN1 value;

	@Override
	public void setValue(ASN1 value) throws X509ExtensionException {
		if (!value.isType(ASN1Type.sequenceType))
			throw new X509ExtensionException(getObjectID().getName() + " 값은 SEQUENCE여야 합니다.");
		this.value = value;
	}

	@Override
	public ASN1 getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		return getObjectID().hashCode();
	}

	@Override
	public String toString() {
		return getObjectID().getName() + ": " + value;
	}
}
