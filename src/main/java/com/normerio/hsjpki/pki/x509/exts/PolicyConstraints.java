/*
 * Identifies the PolicyConstraints extension by its OID; KeptSequenceExtension checks that the
 * value is a SEQUENCE and keeps it unparsed.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ObjectID;

/**
 * PolicyConstraints ::= SEQUENCE { [0] requireExplicitPolicy, [1] inhibitPolicyMapping }; kept as read.
 */
public class PolicyConstraints extends KeptSequenceExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.36", "PolicyConstraints");

	public PolicyConstraints() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}
}
