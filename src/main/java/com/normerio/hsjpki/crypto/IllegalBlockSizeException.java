package com.normerio.hsjpki.crypto;

/**
 * Input whose length does not fit the cipher's block size.
 */
public class IllegalBlockSizeException extends GeneralCryptoException {

    public IllegalBlockSizeException() {
        super();
    }

    public IllegalBlockSizeException(String message) {
        super(message);
    }
}
