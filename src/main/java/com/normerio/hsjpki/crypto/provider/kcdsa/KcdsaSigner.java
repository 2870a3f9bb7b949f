package com.normerio.hsjpki.crypto.provider.kcdsa;

import java.math.BigInteger;

/**
 * The raw KCDSA operations besides the Signature interface.
 */
public interface KcdsaSigner {

    void initMode(boolean sign, Object random);

    boolean verifyRaw(byte[] digest, byte[] key, BigInteger value);

    Object[] getSignatureParts(byte[] signature);
}
