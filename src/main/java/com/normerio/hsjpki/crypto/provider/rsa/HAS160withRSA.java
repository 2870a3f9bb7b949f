/*
 * Pairs the RSA signature base with the HAS160 digest and its algorithm identifier, so signing and
 * verification hash with HAS160.
 */
package com.normerio.hsjpki.crypto.provider.rsa;

import com.normerio.hsjpki.crypto.provider.md.HAS160;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;

public class HAS160withRSA extends RSASignature {

    public HAS160withRSA() {
        super(AlgorithmID.has160);
        digest = new HAS160();
    }

}
