/*
 * Resolves a transformation string to a provider's cipher SPI through ServiceLocator, applies the
 * mode and padding to that SPI, and wraps it. Every later call goes straight to that one SPI. A
 * caller gets an instance, calls one init overload, then any number of update calls and one
 * doFinal, which hands the last input to processBlock. A fresh SecureRandom is used unless the
 * caller passes one.
 */
package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.security.SecureRandom;

/**
 * A cipher for a transformation {@code "<algorithm>[/<mode>[/<padding>]]"}: the provider's
 * {@code "Cipher.<algorithm>"} implementation, given the mode and padding. Opmode 1 encrypts, 2 decrypts.
 */
public class Cipher2 {

    private final CipherSpi2 spi;

    protected Cipher2(CipherSpi2 spi) {
        this.spi = spi;
    }

    public static final Cipher2 getInstance(String transformation)
            throws AlgorithmNotFoundException, NoSuchPaddingException {
        return getInstance(transformation, null);
    }

    public static final Cipher2 getInstance(String transformation, String provider)
            throws AlgorithmNotFoundException, NoSuchPaddingException, ProviderNotFoundException {
        // Splitting drops trailing empty parts, so "AES/CBC/" gives two parts. An empty middle
        // part, as in "AES//NoPadding", leaves the mode as the SPI has it, because the length
        // checks below skip it. An empty algorithm, as from "", or more than three parts is
        // rejected before any lookup.
        String[] parts = transformation.split("/");
        if (parts.length > 3 || parts[0].length() == 0) {
            throw new AlgorithmNotFoundException("부적당한 변환 형식입니다: " + transformation);
        }
        ServiceLocator serviceLocator = new ServiceLocator(parts[0], "Cipher", provider);
        // The cast throws ClassCastException if the class registered under "Cipher.<algorithm>" is
        // not a CipherSpi2.
        CipherSpi2 spi = (CipherSpi2) serviceLocator.newInstance3();
        if (parts.length > 1 && parts[1].length() > 0) {
            spi.setMode(parts[1]);
        }
        if (parts.length > 2 && parts[2].length() > 0) {
            spi.setPadding(parts[2]);
        }
        return new Cipher2(spi);
    }

    public final void init(int opmode, Key2 key) throws InvalidKeyException2 {
        spi.init(opmode, key, new SecureRandom());
    }

    public final void init(int opmode, Key2 key, AlgorithmParameterSpec params)
            throws InvalidKeyException2, InvalidAlgorithmParameterException2 {
        spi.init(opmode, key, params, new SecureRandom());
    }

    public final void init(int opmode, Key2 key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException2, InvalidAlgorithmParameterException2 {
        spi.init(opmode, key, params, random == null ? new SecureRandom() : random);
    }

    public final byte[] update(byte[] input) {
        return spi.update(input, 0, input.length);
    }

    public final byte[] update(byte[] input, int offset, int length) {
        return spi.update(input, offset, length);
    }

    public final byte[] doFinal() throws PaddingException, IllegalBlockSizeException {
        // Even with no input, processBlock still runs, so bytes the SPI held back from earlier
        // update calls are finished and any padding is added or checked.
        return spi.processBlock(new byte[0], 0, 0);
    }

    public final byte[] doFinal(byte[] input) throws PaddingException, IllegalBlockSizeException {
        return spi.processBlock(input, 0, input.length);
    }

    public final byte[] doFinal(byte[] input, int offset, int length)
            throws PaddingException, IllegalBlockSizeException {
        return spi.processBlock(input, offset, length);
    }

    public final byte[] getIv() {
        return spi.getIV();
    }

    public final AlgorithmParameters getParameters() {
        return spi.getParameters();
    }
}
