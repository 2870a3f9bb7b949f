package com.normerio.hsjpki.crypto;

/**
 * {@link CipherSpi2} under the other naming of its operations: implementations override the
 * abstract methods here and the final bridges route {@link Cipher2}'s calls to them.
 */
public abstract class CipherBase extends CipherSpi2 {

    public abstract int getOutputSize(int inputLen);

    public abstract int getBlockSize();

    public abstract AlgorithmParameters getAlgorithmParameters();

    public abstract byte[] doFinal(byte[] input, int offset, int len);

    public abstract int update(byte[] input, int inOffset, int inLen, byte[] output, int outOffset);

    public abstract void setProvider(String providerName);

    @Override
    public final int getBlockSize(int len) {
        return getOutputSize(len);
    }

    @Override
    public final int getOutputSize() {
        return getBlockSize();
    }

    @Override
    public final AlgorithmParameters getParameters() {
        return getAlgorithmParameters();
    }

    @Override
    public final byte[] processBlock(byte[] in, int offset, int len) {
        return doFinal(in, offset, len);
    }

    @Override
    public final int updateInto(byte[] in, int offset, int len, byte[] out, int outOffset) {
        return update(in, offset, len, out, outOffset);
    }

    /** These ciphers have a single mode. */
    @Override
    public void setMode(String mode) {
    }
}
