package com.normerio.hsjpki.common.util;

import com.normerio.hsjpki.toolkit.HSJProvider;

/**
 * Prepares the library for use: installs the "hsjpki" provider (once) and the random source.
 */
public class Initializer {

    public static void initialize() {
        HSJProvider.installProvider(null);
        RandomSource.getInstance();
    }
}
