/*
 * Identifies the CRLDistributionPoints extension by its OID; KeptSequenceExtension checks, keeps
 * and returns the SEQUENCE value unchanged.
 */
package com.normerio.hsjpki.pki.x509.exts;

import com.normerio.hsjpki.pki.asn1.ObjectID;

/**
 * CRLDistributionPoints ::= SEQUENCE OF DistributionPoint; kept as read.
 */
public class CRLDistributionPoints extends KeptSequenceExtension {

	public static final ObjectID OID = new ObjectID("2.5.29.31", "CRLDistributionPoints");

	public CRLDistributionPoints() {
	}

	@Override
	public ObjectID getObjectID() {
		return OID;
	}
}
