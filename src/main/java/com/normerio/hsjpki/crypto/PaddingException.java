package com.normerio.hsjpki.crypto;

/**
 * Input whose padding is not what the cipher expects.
 */
public class PaddingException extends GeneralCryptoException {

    public PaddingException() {
        super();
    }

    public PaddingException(String message) {
        super(message);
    }
}
