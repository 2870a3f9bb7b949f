/*
 * Looks up the provider's key generator SPI and forwards init and generateKey to it unchanged. A
 * caller gets an instance, calls one init overload, then calls generateKey for each key. The SPI
 * decides the size and form of each key.
 */
package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.security.SecureRandom;

/**
 * Generates secret keys of one algorithm through the implementation a provider registers under
 * {@code "KeyGenerator.<algorithm>"}.
 */
public class KeyGenerator2 {

    private final KeyGeneratorSpi spi;

    protected KeyGenerator2(KeyGeneratorSpi spi) {
        this.spi = spi;
    }

    public static final KeyGenerator2 getInstance(String algorithm, String provider)
            throws ProviderNotFoundException, AlgorithmNotFoundException {
        ServiceLocator serviceLocator = new ServiceLocator(algorithm, "KeyGenerator", provider);
        // If the registered class is not a KeyGeneratorSpi, this cast throws ClassCastException.
        KeyGeneratorSpi spi = (KeyGeneratorSpi) serviceLocator.newInstance3();
        return new KeyGenerator2(spi);
    }

    public final void init(SecureRandom random) {
        spi.init(random);
    }

    public final void init(AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidAlgorithmParameterException2 {
        spi.init(params, random);
    }

    public final SecretKey generateKey() {
        return spi.generateKey();
    }
}
