package com.normerio.hsjpki.crypto.provider.key;

import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.KeyGeneratorSpi;
import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.security.SecureRandom;

/**
 * This class implements a variable-length key generator for block and
 * stream ciphers.
 */
public abstract class VarLenKeyGenerator extends KeyGeneratorSpi {

    /**
     * keySize is in bits and holds defaultSize until init is called, so generateKey before init
     * yields a key of the default size.
     */
    private SecureRandom random;
    private int keySize;
    private String algorithm;
    private int minSize;
    private int maxSize;
    private int defaultSize;

    /**
     * Constructs a variable-length key generator.
     *
     * @param algorithm the key generation algorithm.
     * @param minSize the minimum key size in bits.
     * @param maxSize the maximum key size in bits.
     * @param defaultSize the default key size in bits.
     */
    protected VarLenKeyGenerator(String algorithm,
            int minSize, int maxSize, int defaultSize) {
        this.algorithm = algorithm;
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.defaultSize = defaultSize;
        this.keySize = defaultSize;
    }

    /**
     * Generates a random key.
     *
     * @return the generated key.
     */
    @Override
    public SecretKey generateKey() {
        if (random == null) {
            random = new SecureRandom();
        }
        // The bit size is rounded up to whole bytes. For example, 100 bits gives 13 bytes and 128
        // gives 16.
        byte keyValue[] = new byte[(keySize + 7) / 8];
        random.nextBytes(keyValue);
        return new RawSecretKey(keyValue, algorithm);
    }

    /**
     * Initializes this key generator with the key size in bits.
     *
     * @param keySize the key size in bits. If it is not in the valid
     *        range, the default size is used.
     * @param random the source of randomness for this generator.
     */
    @Override
    public void init(int keySize, SecureRandom random) {
        this.keySize = (keySize < minSize || keySize > maxSize) ?
                defaultSize : keySize;
        this.random = random;
    }

    @Override
    public void init(AlgorithmParameterSpec algParamSpec,
            SecureRandom random)
            throws InvalidAlgorithmParameterException2 {
        // A null parameter spec is allowed and means default initialization.
        if (algParamSpec != null) {
            throw new InvalidAlgorithmParameterException2("매개변수는 필요하지 않습니다.");
        }
        init(random);
    }

    @Override
    public void init(SecureRandom random) {
        // -1 falls below minSize whenever minSize is non-negative, which selects defaultSize.
        init(-1, random);
    }
}
