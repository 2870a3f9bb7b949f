/*
 * Abstract signature engine that carries its algorithm name. Implementations supply key setup,
 * data input, sign and verify. A caller calls initSign or initVerify, feeds data with update, then
 * calls sign or verify.
 */
package com.normerio.hsjpki.crypto;

/**
 * A signature engine. Instances come from {@link #getInstance(String, String)}, which looks up
 * {@code "Signature.<algorithm>"} in the installed providers; implementations extend this class.
 */
public abstract class Signature {

    private final String algorithm;

    protected Signature(String algorithm) {
        this.algorithm = algorithm;
    }

    public static Signature getInstance(String algorithm, String provider) {
        // Creating the instance and choosing the provider are left entirely to
        // Security2.createSignature.
        return Security2.createSignature(algorithm, provider);
    }

    public final String getAlgorithm() {
        return algorithm;
    }

    public abstract void initSign(PrivateKey2 key) throws InvalidKeyException2;

    public abstract void initVerify(PublicKey2 key) throws InvalidKeyException2;

    public abstract void update(byte b);

    public abstract void update(byte[] input, int offset, int length);

    public final void update(byte[] input) {
        // Passes the whole array to the ranged update; a null array throws NullPointerException.
        update(input, 0, input.length);
    }

    public abstract byte[] sign() throws SignatureException;

    public abstract boolean verify(byte[] signature) throws SignatureException;

    protected abstract void setParameter(String param, Object value);

    protected abstract Object getParameter(String param);
}
