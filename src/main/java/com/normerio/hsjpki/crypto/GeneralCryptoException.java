package com.normerio.hsjpki.crypto;
/**
 * Root of the library's crypto exceptions; unchecked, as the lookups that raise them declare none.
 */
public class GeneralCryptoException extends RuntimeException {

    public GeneralCryptoException() {
        super();
    }

    public GeneralCryptoException(String message) {
        super(message);
    }
}
