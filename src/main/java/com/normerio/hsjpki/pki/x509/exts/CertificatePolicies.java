/*
 * Identifies the CertificatePolicies extension by its OID; KeptSequenceExtension checks, keeps and
 * returns the SEQUENCE value unchanged.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ObjectID;

/**
 * CertificatePolicies ::= SEQUENCE OF PolicyInformation; kept as read.
 */
public class CertificatePolicies extends KeptSequenceExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.32", "CertificatePolicies");

	public CertificatePolicies() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}
}
