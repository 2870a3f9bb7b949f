/*
 * Abstract engine that produces algorithm parameters. An implementation is set up by key size or
 * by parameter spec, together with a random source, and generateParameters then returns the
 * result.
 */
package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.security.SecureRandom;

/**
 * Service provider interface of {@link AlgorithmParameterGenerator}.
 */
public abstract class AlgorithmParameterGeneratorSpi {

    protected abstract AlgorithmParameters generateParameters();

    protected abstract void init(AlgorithmParameterSpec spec, SecureRandom random)
            throws InvalidAlgorithmParameterException2;

    protected abstract void init(int size, SecureRandom random);
}
