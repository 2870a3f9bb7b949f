package com.normerio.hsjpki.crypto.provider.key;

/**
 * Generates RC4 keys of 40 to 2048 bits, 128 by default.
 */
public class RC4KeyGenerator extends VarLenKeyGenerator {

    public RC4KeyGenerator() {
        super("RC4", 40, 2048, 128);
    }
}
