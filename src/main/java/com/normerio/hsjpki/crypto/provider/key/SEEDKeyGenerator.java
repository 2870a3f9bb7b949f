/*
 * Generates 16-byte random keys labelled SEED, drawing bytes from a SecureRandom supplied through
 * init or created when none is set.
 */
package com.normerio.hsjpki.crypto.provider.key;

import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.KeyGeneratorSpi;
import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.security.SecureRandom;

/**
 * This class generates a SEED key.
 *
 * @see TripleDESKeyGenerator
 */

public class SEEDKeyGenerator extends KeyGeneratorSpi {
    private SecureRandom random = new SecureRandom();

    public SEEDKeyGenerator() {
    }

    @Override
    protected SecretKey generateKey() {
        byte keyValue[] = new byte[16];
        // Covers init(null) as well as an unset field: a fresh SecureRandom is made before the
        // bytes are drawn.
        if (random == null) {
            random = new SecureRandom();
        }
        random.nextBytes(keyValue);
        return new RawSecretKey(keyValue, "SEED");
    }

    @Override
    protected void init(int keysize, SecureRandom random) {
        // Only 128 bits, matching the 16-byte key, is accepted. Any other size throws an unchecked
        // RuntimeException before random is stored.
        if (keysize != 128) {
            throw new RuntimeException("이 알고리즘은 "+keysize+
	                                " 비트 키 크기를 지원하지 않습니다.");
        }
        init(random);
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
