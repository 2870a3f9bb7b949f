package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ObjectID;

/**
 * PolicyMappings ::= SEQUENCE OF SEQUENCE { issuerDomainPolicy, subjectDomainPolicy }; kept as read.
 */
public class PolicyMappings extends KeptSequenceExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.33", "PolicyMappings");

	public PolicyMappings() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}
}
