/*
 * Identifies the PrivateKeyUsagePeriod extension by its OID; KeptSequenceExtension checks that the
 * value is a SEQUENCE and keeps it unparsed.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ObjectID;

/**
 * PrivateKeyUsagePeriod ::= SEQUENCE { [0] notBefore, [1] notAfter }; kept as read.
 */
public class PrivateKeyUsagePeriod extends KeptSequenceExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.16", "PrivateKeyUsagePeriod");

	public PrivateKeyUsagePeriod() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}
}
