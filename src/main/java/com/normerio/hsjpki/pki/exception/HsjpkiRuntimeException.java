package com.normerio.hsjpki.pki.exception;

/**
 * Unchecked exception of the library for failures that callers are not expected to recover from.
 */
public class HsjpkiRuntimeException extends RuntimeException {

    public HsjpkiRuntimeException(String message) {
        super(message);
    }

    public HsjpkiRuntimeException(Throwable cause) {
        super(cause);
    }

    public HsjpkiRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
