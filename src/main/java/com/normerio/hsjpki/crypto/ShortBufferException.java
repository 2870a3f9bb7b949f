package com.normerio.hsjpki.crypto;

/**
 * An output buffer too small for the result.
 */
public class ShortBufferException extends GeneralCryptoException {

    public ShortBufferException() {
        super();
    }

    public ShortBufferException(String message) {
        super(message);
    }
}
