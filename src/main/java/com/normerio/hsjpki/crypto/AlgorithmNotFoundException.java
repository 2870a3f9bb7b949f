package com.normerio.hsjpki.crypto;

/**
 * No installed provider implements the requested algorithm.
 */
public class AlgorithmNotFoundException extends GeneralCryptoException {

    public AlgorithmNotFoundException() {
        super();
    }

    public AlgorithmNotFoundException(String message) {
        super(message);
    }
}
