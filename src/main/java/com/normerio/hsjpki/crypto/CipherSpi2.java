package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.security.SecureRandom;

/**
 * Service provider interface of {@link Cipher2}. {@link CipherBase} offers the same operations
 * under the other naming that some implementations use.
 */
public abstract class CipherSpi2 {

    /** The initial vector, or null. */
    public abstract byte[] getIV();

    /** The output size for a further input of {@code len} bytes. */
    public abstract int getBlockSize(int len);

    /** The block size in bytes. */
    public abstract int getOutputSize();

    public abstract int doFinal(byte[] in, int inOffset, int inLen, byte[] out, int outOffset);

    public abstract void init(int opmode, Key2 key, AlgorithmParameters params, SecureRandom random)
            throws InvalidKeyException2;

    public abstract void init(int opmode, Key2 key, AlgorithmParameterSpec params, SecureRandom random)
            throws InvalidKeyException2;

    public abstract void init(int opmode, Key2 key, SecureRandom random) throws InvalidKeyException2;

    public abstract void setMode(String mode);

    public abstract byte[] update(byte[] in, int offset, int len);

    public abstract AlgorithmParameters getParameters();

    public abstract int updateInto(byte[] in, int offset, int len, byte[] out, int outOffset);

    public abstract void setPadding(String padding);

    /** Processes the last input and returns the whole remaining output. */
    public abstract byte[] processBlock(byte[] in, int offset, int len);
}
