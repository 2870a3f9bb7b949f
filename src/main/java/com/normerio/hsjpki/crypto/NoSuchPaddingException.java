package com.normerio.hsjpki.crypto;

/**
 * A padding scheme that the cipher does not offer.
 */
public class NoSuchPaddingException extends GeneralCryptoException {

    public NoSuchPaddingException() {
        super();
    }

    public NoSuchPaddingException(String message) {
        super(message);
    }
}
