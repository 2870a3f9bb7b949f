package com.normerio.hsjpki.crypto;

/**
 * A padding scheme that the cipher does not offer.
 */
public class PaddingNotFoundException extends NoSuchPaddingException {

    public PaddingNotFoundException() {
        super();
    }

    public PaddingNotFoundException(String message) {
        super(message);
    }
}
