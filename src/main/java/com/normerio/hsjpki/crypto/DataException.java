package com.normerio.hsjpki.crypto;

/**
 * OAEP-encoded data that does not decode.
 */
public class DataException extends PaddingException {

    public DataException() {
        super();
    }

    public DataException(String message) {
        super(message);
    }
}
