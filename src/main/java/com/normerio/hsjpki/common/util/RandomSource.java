/*
 * Holds one SecureRandom for the whole process, created on the first getInstance call.
 */
package com.normerio.hsjpki.common.util;

import java.security.SecureRandom;

/**
 * The library's shared source of random bytes.
 */
public class RandomSource {
    private static RandomSource instance;

    private final SecureRandom random = new SecureRandom();

    private RandomSource() {
    }

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized RandomSource getInstance() {
        if (instance == null) {
            instance = new RandomSource();
        }
        return instance;
    }

    /**
     * Package-private, so only classes in this package reach the generator.
     */
    SecureRandom getRandom() {
        return random;
    }
}
