package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.security.SecureRandom;

/**
 * Generates secret keys of one algorithm through the implementation a provider registers under
 * {@code "KeyGenerator.<algorithm>"}.
 */
public class KeyGenerator2 {

    private final KeyGeneratorSpi spi;
    private final Provider2 provider;
    private final String algorithm;

    protected KeyGenerator2(KeyGeneratorSpi spi, Provider2 provider, String algorithm) {
        this.spi = spi;
        this.provider = provider;
        this.algorithm = algorithm;
    }

    public static final KeyGenerator2 getInstance(String algorithm)
            throws AlgorithmNotFoundException {
        return getInstance(algorithm, null);
    }

    public static final KeyGenerator2 getInstance(String algorithm, String provider)
            throws ProviderNotFoundException, AlgorithmNotFoundException {
        ServiceLocator serviceLocator = new ServiceLocator(algorithm, "KeyGenerator", provider);
        KeyGeneratorSpi spi = (KeyGeneratorSpi) serviceLocator.newInstance3();
        return new KeyGenerator2(spi, serviceLocator.getProvider(), algorithm);
    }

    public final void init(SecureRandom random) {
        spi.init(random);
    }

    public final void init(int keySize) {
        spi.init(keySize, new SecureRandom());
    }

    public final void init(int keySize, SecureRandom random) {
        spi.init(keySize, random);
    }

    public final void init(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException2 {
        spi.init(params, new SecureRandom());
    }

    public final void init(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException2 {
        spi.init(params, random);
    }

    public final SecretKey generateKey() {
        return spi.generateKey();
    }

    public final String getAlgorithm() {
        return algorithm;
    }

    public final Provider2 getProvider() {
        return provider;
    }
}
