/*
 * Ties the IssuerAltName OID to the handling inherited from AltNameExtension; this class defines
 * only the OID.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ObjectID;

/**
 * IssuerAltName ::= GeneralNames
 */
public class IssuerAltName extends AltNameExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.18", "IssuerAltName");

	public IssuerAltName() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}
}
