/*
 * Ties the SubjectAltName OID to the alternative-name handling inherited from AltNameExtension;
 * this class defines only the OID.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ObjectID;

/**
 * SubjectAltName ::= GeneralNames
 */
public class SubjectAltName extends AltNameExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.17", "SubjectAltName");

	public SubjectAltName() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}
}
