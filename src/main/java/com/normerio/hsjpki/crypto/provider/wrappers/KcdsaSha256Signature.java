/*
 * Configures KCDSA for SHA-256: the algorithm identifier goes to the superclass, and each hash
 * field gets its own SHA-256 instance.
 */
package com.normerio.hsjpki.crypto.provider.wrappers;

import com.normerio.hsjpki.crypto.provider.kcdsa.KcdsaSignature;
import com.normerio.hsjpki.crypto.provider.md.SHA256;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;

/**
 * KCDSA with SHA-256 as both of its hashes.
 */
public class KcdsaSha256Signature extends KcdsaSignature {
	public KcdsaSha256Signature() {
		super(AlgorithmID.sha256);
		primaryHash = new SHA256();
		secondaryHash = new SHA256();
	}
}
