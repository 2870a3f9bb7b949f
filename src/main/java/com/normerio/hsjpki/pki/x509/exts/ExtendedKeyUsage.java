/*
 * Decodes the ExtendedKeyUsage value, a SEQUENCE of OIDs, into an array of purpose OIDs, and
 * getValue rebuilds a SEQUENCE with them in the same order.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.x509.X509BasicExtension;
import com.normerio.hsjpki.pki.x509.X509ExtensionException;

/**
 * ExtKeyUsageSyntax ::= SEQUENCE OF KeyPurposeId
 */
public class ExtendedKeyUsage extends X509BasicExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.37", "ExtendedKeyUsage");

	private ObjectID[] purposes;

	public ExtendedKeyUsage() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}

	@Override
	public void setValue(ASN1 value) throws X509ExtensionException {
		if (!value.isType(ASN1Type.sequenceType))
			throw new X509ExtensionException(OID.getName() + " 값은 SEQUENCE여야 합니다.");
		// The array is sized by the component count, so an empty SEQUENCE yields an empty array,
		// and getValue then returns an empty SEQUENCE.
		purposes = new ObjectID[value.countComponents()];
		for (int i = 0; i < purposes.length; i++) {
			// Each component must itself be an ObjectID; the first one that is not stops decoding.
			// For example, two OIDs followed by an INTEGER fail at index 2.
			if (!(value.getComponentAt(i) instanceof ObjectID))
				throw new X509ExtensionException(OID.getName() + " 값은 OID의 목록이어야 합니다.");
			purposes[i] = (ObjectID) value.getComponentAt(i);
		}
	}

	@Override
	public ASN1 getValue() {
		SEQUENCE seq = new SEQUENCE();
		for (int i = 0; i < purposes.length; i++)
			seq.addComponent(purposes[i]);
		return seq;
	}

	@Override
	public int hashCode() {
		// Hashes by OID alone, so instances holding different purposes hash alike.
		return OID.hashCode();
	}

	@Override
	public String toString() {
		return "ExtendedKeyUsage: " + java.util.Arrays.asList(purposes);
	}
}
