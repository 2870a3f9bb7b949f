/*
 * KcdsaSignature bound to SHA-1, with a separate SHA1 instance for each hash role so their states
 * stay apart.
 */
package com.normerio.hsjpki.crypto.provider.wrappers;

import com.normerio.hsjpki.crypto.provider.kcdsa.KcdsaSignature;
import com.normerio.hsjpki.crypto.provider.md.SHA1;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;

public class KcdsaSha1Signature extends KcdsaSignature {
	public KcdsaSha1Signature() {
		super(AlgorithmID.shaAlias);
		primaryHash = new SHA1();
		secondaryHash = new SHA1();
	}
}
