package com.normerio.hsjpki.crypto;

/**
 * A parameter name or value that the engine does not support.
 */
public class InvalidParameterException extends GeneralCryptoException {

    public InvalidParameterException() {
        super();
    }

    public InvalidParameterException(String message) {
        super(message);
    }
}
