package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.pki.asn1.AlgorithmID;

/**
 * Gives the digest of the signed content with the named algorithm (SignerInfo asks it).
 */
public interface DigestProvider {

	byte[] computeDigest(AlgorithmID algorithm);
}
