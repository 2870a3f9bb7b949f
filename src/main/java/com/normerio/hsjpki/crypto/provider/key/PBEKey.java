package com.normerio.hsjpki.crypto.provider.key;

import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.spec.PBEKeySpec;

/**
 * This class implements the PBE (Password Based Encryption) key.
 *
 * @see PBEKeySpec
 */
public class PBEKey implements SecretKey {

    /**
     * This may be the caller's own array, and getPassword returns it without copying.
     */
    private char password[];

    /**
     * Creates a PBE key from a PBE key specification.
     * @param key the PBE key specification
     */
    public PBEKey(PBEKeySpec key) {
        password = key.getPassword();
    }

    public PBEKey(String password) {
        this.password = password.toCharArray();
    }

    public PBEKey(char[] password) {
        this.password = password;
    }

    /**
     * Returns the password.
     */
    public char[] getPassword() {
        return password;
    }

    /**
     * Returns the standard algorithm name for this key.
     *
     * @return "PBE"
     */
    @Override
    public String getAlgorithm() {
        return "PBE";
    }

    /**
     * Returns the key in an encoding format.
     */
    @Override
    public byte[] getEncoded() {
        byte encoded[] = new byte[password.length];
        for (int i = 0; i < password.length; i++) {
            encoded[i] = (byte) password[i];
        }
        return encoded;
    }

    /**
     * Returns the key encoding format, which is "RAW".
     */
    @Override
    public String getFormat() {
        return "RAW";
    }

}
