/*
 * Converts between DES-related key specifications and raw secret keys. getKeySpec turns a key's
 * encoded bytes into a DESKeySpec, DESedeKeySpec or SecretKeySpec, depending on the requested
 * class. generateSecret builds a RawSecretKey from a SecretKeySpec or a DESKeySpec. translateKey
 * copies any secret key into a RawSecretKey. The three spec Class objects are looked up by name on
 * first use and cached in per-instance fields.
 */
package com.normerio.hsjpki.crypto.provider.key;

import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.SecretKeyFactorySpi;
import com.normerio.hsjpki.crypto.spec.DESKeySpec;
import com.normerio.hsjpki.crypto.spec.DESedeKeySpec;
import com.normerio.hsjpki.crypto.spec.InvalidKeySpecException;
import com.normerio.hsjpki.crypto.spec.KeySpec;
import com.normerio.hsjpki.crypto.spec.SecretKeySpec;

/**
 * This class implements the Data Encryption Standard (DES) key factory.
 */
public final class DESKeyFactory extends SecretKeyFactorySpi {

    /**
     * Cached Class objects for the three spec types; each stays null until getKeySpec first needs
     * it and is reused after that.
     */
    private Class desKeySpecClass;
    private Class desedeKeySpecClass;
    private Class secretKeySpecClass;

    private static Class loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Rethrown as an Error, so callers need not declare a checked exception for the
            // lookup.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    @Override
    protected KeySpec getKeySpec(SecretKey key, Class keySpec)
            throws InvalidKeySpecException {

        try {
            Class cs;
            if (desKeySpecClass == null) {
                desKeySpecClass = cs = loadClass("com.normerio.hsjpki.crypto.spec.DESKeySpec");
            }
            else {
                cs = desKeySpecClass;
            }
            // True when the requested class is DESKeySpec or a subtype of it. This case is checked
            // before the DESede and SecretKeySpec cases, so the first match wins.
            if (cs.isAssignableFrom(keySpec)) {
                return new DESKeySpec(key.getEncoded());
            }
            if (desedeKeySpecClass == null) {
                desedeKeySpecClass = cs = loadClass("com.normerio.hsjpki.crypto.spec.DESedeKeySpec");
            }
            else {
                cs = desedeKeySpecClass;
            }
            if (cs.isAssignableFrom(keySpec)) {
                return new DESedeKeySpec(key.getEncoded());
            }
            if (secretKeySpecClass == null) {
                secretKeySpecClass = cs = loadClass("com.normerio.hsjpki.crypto.spec.SecretKeySpec");
            }
            else {
                cs = secretKeySpecClass;
            }
            if (cs.isAssignableFrom(keySpec)) {
                return new SecretKeySpec(key.getEncoded(), key.getAlgorithm());
            }
            throw new InvalidKeySpecException("키를 키 명세로 변환할 수 없습니다.");
        } catch (InvalidKeyException2 e) {
            // A failure raised while building a spec from the key bytes is reported as an invalid
            // key spec.
            throw new InvalidKeySpecException("키 명세가 유효하지 않습니다.");
        }
    }

    @Override
    protected SecretKey generateSecret(KeySpec keySpec)
            throws InvalidKeySpecException {

        // A SecretKeySpec is accepted first and keeps its own algorithm name; a DESKeySpec key is
        // always labelled DES.
        if (keySpec instanceof SecretKeySpec) {
            return new RawSecretKey((SecretKeySpec) keySpec);
        }
        if (!(keySpec instanceof DESKeySpec)) {
            throw new InvalidKeySpecException("DESKeySpec "
                    + "또는 SecretKeySpec만 허용됩니다.");
        }
        DESKeySpec p = (DESKeySpec) keySpec;
        RawSecretKey des = new RawSecretKey(p.getKey(), "DES");
        return des;
    }

    @Override
    protected SecretKey translateKey(SecretKey key) {
        RawSecretKey k = new RawSecretKey(key.getEncoded(), key.getAlgorithm());
        return k;
    }

}
