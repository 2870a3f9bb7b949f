/*
 * Holds a secret key as a private byte array plus an algorithm name. Bytes are copied in on
 * construction and copied out on each getEncoded, so callers cannot change the stored key through
 * an array they hold.
 */
package com.normerio.hsjpki.crypto.provider.key;

import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.spec.SecretKeySpec;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;

import java.io.Serializable;

/**
 * This class implements secret keys that can be represented
 * as a byte array.
 */
public class RawSecretKey implements SecretKey, Serializable {
    private byte[] key;
    private String algorithm;

    public RawSecretKey(SecretKeySpec keySpec) {
        byte[] encoded = keySpec.getEncoded();
        key = new byte[encoded.length];
        System.arraycopy(encoded, 0, key, 0, encoded.length);
        algorithm = keySpec.getAlgorithm();
    }

    /**
     * Copies len bytes starting at offset; a range beyond the source array makes System.arraycopy
     * throw.
     */
    public RawSecretKey(byte[] key, int offset, int len, String algorithm) {
        this.key = new byte[len];
        System.arraycopy(key, offset, this.key, 0, len);
        this.algorithm = algorithm;
    }

    public RawSecretKey(byte[] key, String algorithm) {
        this.key = new byte[key.length];
        System.arraycopy(key, 0, this.key, 0, key.length);
        this.algorithm = algorithm;
    }

    /**
     * After destroy, the algorithm name is null and the key array has been passed to
     * ByteArrayUtil.wipe.
     */
    public void destroy() {
        if (key != null) {
            ByteArrayUtil.wipe(key);
        }
        algorithm = null;
    }

    @Override
    public String getAlgorithm() {
        return this.algorithm;
    }

    @Override
    public byte[] getEncoded() {
        return key.clone();
    }

    @Override
    public String getFormat() {
        return "RAW";
    }

}
