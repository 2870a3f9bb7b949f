package com.normerio.hsjpki.crypto;

/**
 * Algorithm parameters that the engine cannot use.
 */
public class InvalidAlgorithmParameterException2 extends GeneralCryptoException {

    public InvalidAlgorithmParameterException2() {
        super();
    }

    public InvalidAlgorithmParameterException2(String message) {
        super(message);
    }
}
