package com.normerio.hsjpki.crypto.spec;

import com.normerio.hsjpki.crypto.GeneralCryptoException;

/**
 * A parameter specification that the parameters object cannot use.
 */
public class InvalidParameterSpecException extends GeneralCryptoException {

    public InvalidParameterSpecException() {
        super();
    }

    public InvalidParameterSpecException(String message) {
        super(message);
    }
}
