package com.normerio.hsjpki.crypto;

/**
 * A signature engine used in a wrong state or a signature that cannot be processed.
 */
public class SignatureException extends GeneralCryptoException {

    public SignatureException() {
        super();
    }

    public SignatureException(String message) {
        super(message);
    }
}
