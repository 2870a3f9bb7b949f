/*
 * Carries no OID of its own: getObjectID supplies the name used in the error text, the hash and
 * toString, so one class body serves each alternative-name extension.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.GeneralNames;
import com.normerio.hsjpki.pki.x509.X509BasicExtension;
import com.normerio.hsjpki.pki.x509.X509ExtensionException;

/**
 * An alternative-name extension: its value is GeneralNames, parsed when set and encoded again when asked for.
 */
public abstract class AltNameExtension extends X509BasicExtension {

	private GeneralNames names;

	@Override
	public void setValue(ASN1 value) throws X509ExtensionException {
		// Any value other than a SEQUENCE is refused before GeneralNames is built, leaving the
		// earlier names in place.
		if (!value.isType(ASN1Type.sequenceType))
			throw new X509ExtensionException(getObjectID().getName() + " 값은 SEQUENCE여야 합니다.");
		names = new GeneralNames(value);
	}

	@Override
	public ASN1 getValue() {
		return names.toAsn1();
	}

	@Override
	public int hashCode() {
		return getObjectID().hashCode();
	}

	@Override
	public String toString() {
		return getObjectID().getName() + ": " + names;
	}
}
