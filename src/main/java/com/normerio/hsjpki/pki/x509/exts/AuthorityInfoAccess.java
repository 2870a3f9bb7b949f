/*
 * Keeps the extension value as an array of AccessDescription, one per component of the SEQUENCE
 * passed to setValue, and builds a new SEQUENCE from that array each time getValue is called; the
 * array is its only state.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.AccessDescription;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.x509.X509BasicExtension;
import com.normerio.hsjpki.pki.x509.X509ExtensionException;

/**
 * AuthorityInfoAccessSyntax ::= SEQUENCE OF AccessDescription
 */
public class AuthorityInfoAccess extends X509BasicExtension {

	public static final ObjectID OID = new ObjectID("1.3.6.1.5.5.7.1.1", "AuthorityInfoAccess");

	private AccessDescription[] descriptions;

	public AuthorityInfoAccess() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}

	@Override
	public void setValue(ASN1 value) throws X509ExtensionException {
		// A non-SEQUENCE value is refused before the array is replaced, so the earlier
		// descriptions survive that failure.
		if (!value.isType(ASN1Type.sequenceType))
			throw new X509ExtensionException(OID.getName() + " 값은 SEQUENCE여야 합니다.");
		// Components keep their order; an empty SEQUENCE gives an empty array.
		descriptions = new AccessDescription[value.countComponents()];
		for (int i = 0; i < descriptions.length; i++)
			descriptions[i] = new AccessDescription(value.getComponentAt(i));
	}

	@Override
	public ASN1 getValue() {
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < descriptions.length; i++)
			seq.addComponent(descriptions[i].toASN1());
		return seq;
	}

	@Override
	public int hashCode() {
		// Hashes by OID alone, so all instances hash alike whatever their descriptions.
		return OID.hashCode();
	}

	@Override
	public String toString() {
		return "AuthorityInfoAccess: " + java.util.Arrays.asList(descriptions);
	}
}
