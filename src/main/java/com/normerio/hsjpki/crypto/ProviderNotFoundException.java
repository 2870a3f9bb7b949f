package com.normerio.hsjpki.crypto;

/**
 * The named provider is not installed.
 */
public class ProviderNotFoundException extends GeneralCryptoException {

    public ProviderNotFoundException() {
        super();
    }

    public ProviderNotFoundException(String message) {
        super(message);
    }
}
