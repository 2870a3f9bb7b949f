/*
 * Abstract engine behind KeyGenerator2. It is set up through init with a key size, a parameter
 * spec or only a random source, and then generateKey produces keys.
 */
package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.security.SecureRandom;

/**
 * Service provider interface of {@link KeyGenerator2}.
 */
public abstract class KeyGeneratorSpi {

    protected abstract SecretKey generateKey();

    protected abstract void init(int keySize, SecureRandom random);

    protected abstract void init(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException2;

    protected abstract void init(SecureRandom random);
}
