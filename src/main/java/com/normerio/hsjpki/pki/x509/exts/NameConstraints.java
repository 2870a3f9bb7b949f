/*
 * Identifies the NameConstraints extension by its OID; KeptSequenceExtension checks that the value
 * is a SEQUENCE and keeps it unparsed.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ObjectID;

/**
 * NameConstraints ::= SEQUENCE { [0] permittedSubtrees, [1] excludedSubtrees }; kept as read.
 */
public class NameConstraints extends KeptSequenceExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.30", "NameConstraints");

	public NameConstraints() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}
}
