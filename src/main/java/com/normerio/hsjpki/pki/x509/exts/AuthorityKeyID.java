package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ObjectID;

/**
 * AuthorityKeyIdentifier ::= SEQUENCE { [0] keyIdentifier, [1] issuer, [2] serial }; kept as read.
 */
public class AuthorityKeyID extends KeptSequenceExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.35", "AuthorityKeyIdentifier");

	public AuthorityKeyID() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}
}
