package com.normerio.hsjpki.crypto.spec;

import com.normerio.hsjpki.crypto.GeneralCryptoException;

/**
 * A key specification that the key factory cannot use.
 */
public class InvalidKeySpecException extends GeneralCryptoException {

    public InvalidKeySpecException() {
        super();
    }

    public InvalidKeySpecException(String message) {
        super(message);
    }
}
