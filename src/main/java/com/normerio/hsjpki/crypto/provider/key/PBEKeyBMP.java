package com.normerio.hsjpki.crypto.provider.key;

import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.spec.PBEKeySpec;

/**
 * This class implements the PBE (Password Based Encryption) key using
 * a Basic Multilingual Plane (BMP string) password.
 *
 * @see PBEKeySpec
 */
public class PBEKeyBMP implements SecretKey {

    private char[] password;

    public PBEKeyBMP(PBEKeySpec key) {
        password = key.getPassword();
    }

    public PBEKeyBMP(String password) {
        this.password = password.toCharArray();
    }

    /**
     * The array is stored as given rather than copied, so later changes by the caller show up in
     * this key.
     */
    public PBEKeyBMP(char[] password) {
        this.password = password;
    }

    /**
     * Converts a password to a BMP string (having a trailing 2-byte terminal).
     */
    public static final byte[] toBmpBytes(char[] password) {
        byte[] encoded = new byte[(password.length + 1) * 2];
        for (int i = 0; i < password.length; ++i) {
            encoded[i * 2] = (byte) (password[i] >> 8);
            encoded[(i * 2) + 1] = (byte) password[i];
        }
        return encoded;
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
    public final byte[] getEncoded() {
        return toBmpBytes(password);
    }

    /**
     * Returns the key encoding format, which is "RAW_BMP".
     */
    @Override
    public String getFormat() {
        return "RAW_BMP";
    }

}
