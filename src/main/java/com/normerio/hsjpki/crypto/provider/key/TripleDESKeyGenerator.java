/*
 * Builds DESede keys by joining 8-byte DES keys from a DESKeyGenerator that shares this instance's
 * random source. Each block therefore has odd parity and passes that generator's weak-key check.
 */
package com.normerio.hsjpki.crypto.provider.key;

import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.KeyGeneratorSpi;
import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.security.SecureRandom;

/**
 * This class generates a Triple DES key.
 * There are two variants, 3 keys (168 bits) and 2 keys (112 bits).
 *
 * @see DESKeyGenerator
 */

public class TripleDESKeyGenerator extends KeyGeneratorSpi {

    private SecureRandom random;
    /**
     * Key length in bytes: 24 for three blocks, or 16 for two when init asked for 112 bits.
     */
    private int keySize = 24;


    public TripleDESKeyGenerator() {
    }

    @Override
    protected SecretKey generateKey() {
        if (random == null) {
            random = new SecureRandom();
        }
        byte keyValue[] = new byte[keySize];
        DESKeyGenerator des = new DESKeyGenerator();
        des.init(random);
        // i steps by 8, so 16 bytes take two DES keys (i = 0, 8) and 24 take three (i = 0, 8, 16).
        for (int i = 0; i < keySize; i += 8) {
            byte key[] = des.generateKey().getEncoded();
            System.arraycopy(key, 0, keyValue, i, 8);
        }
        return new RawSecretKey(keyValue, "DESede");
    }

    @Override
    protected void init(int keysize, SecureRandom random) {
        this.random = random;
        // Any size other than 112, including 168 or an invalid value, falls back to 24 bytes.
        if (keysize == 112) {
            keySize = 16;
        } else {
            keySize = 24;
        }
    }

    @Override
    protected void init(AlgorithmParameterSpec algParamSpec,
            SecureRandom random)
        throws InvalidAlgorithmParameterException2 {
        throw new InvalidAlgorithmParameterException2("매개변수는 필요하지 않습니다.");
    }

    @Override
    protected void init(SecureRandom random) {
        this.random = random;
    }

}
