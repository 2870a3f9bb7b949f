package com.normerio.hsjpki.crypto;

/**
 * A PKCS #1 block whose type or padding is wrong.
 */
public class BadBlockException extends PaddingException {

    public BadBlockException() {
        super();
    }

    public BadBlockException(String message) {
        super(message);
    }
}
