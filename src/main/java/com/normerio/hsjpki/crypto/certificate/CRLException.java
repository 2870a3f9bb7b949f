package com.normerio.hsjpki.crypto.certificate;

import com.normerio.hsjpki.crypto.GeneralCryptoException;

/**
 * A certificate revocation list that cannot be parsed or checked.
 */
public class CRLException extends GeneralCryptoException {

    public CRLException() {
        super();
    }

    public CRLException(String message) {
        super(message);
    }
}
