/*
 * Produces random 8-byte DES keys in which each byte has odd parity, retrying while isWeakKey
 * flags the key. setOddParity is public and static, so any 8 bytes at an offset can be given odd
 * parity; randomness comes from init or is created on demand.
 */
package com.normerio.hsjpki.crypto.provider.key;

import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.KeyGeneratorSpi;
import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.security.SecureRandom;

/**
 * This class generates a DES key.
 */
public class DESKeyGenerator extends KeyGeneratorSpi {
    /**
     * The seven high bits of a byte; bit 0x01 is the parity bit and is left out of the count.
     */
    private static byte[] parityBitMasks = { 0x02, 0x04, 0x08, 0x10, 0x20, 0x40, (byte) 0x80 };
    private SecureRandom random = new SecureRandom();

    public DESKeyGenerator() {
    }

    public static void setOddParity(byte[] key, int off) {
        for (int i = 0; i < 8; i++) {
            int count = 0;
            for (int j = 0; j < parityBitMasks.length; j++) {
                if ((key[i + off] & parityBitMasks[j]) == parityBitMasks[j]) {
                    count++;
                }
            }
            // With an odd count of high bits the parity bit is cleared, and with an even count it
            // is set, so each byte ends with an odd number of ones. Example: 0x03 has one high bit
            // (0x02), so it becomes 0x02.
            if ((count & 0x01) > 0) {
                key[i + off] &= 0xfe;
            }
            else {
                key[i + off] |= 0x01;
            }
        }
    }

    private boolean isWeakKey(byte[] key) {
        // Parity bits are masked off and byte pairs are joined into 16-bit words. A key is flagged
        // only if every word is all zeros (0x0000) or all ones (0xfefe); for example, eight bytes
        // of 0x01 give four zero words.
        int w16 = ((key[0] & 0xfe) << 8) | (key[1] & 0xfe);
        int w32 = ((key[2] & 0xfe) << 8) | (key[3] & 0xfe);
        int w48 = ((key[4] & 0xfe) << 8) | (key[5] & 0xfe);
        int w64 = ((key[6] & 0xfe) << 8) | (key[7] & 0xfe);
        return (w16 == 0x0000 || w16 == 0xfefe)
                && (w32 == 0x0000 || w32 == 0xfefe)
                && (w48 == 0x0000 || w48 == 0xfefe)
                && (w64 == 0x0000 || w64 == 0xfefe);
    }

    @Override
    protected SecretKey generateKey() {
        if (random == null) {
            random = new SecureRandom();
        }
        byte keyValue[] = new byte[8];
        do {
            random.nextBytes(keyValue);
            setOddParity(keyValue, 0);
        } while (isWeakKey(keyValue));

        return new RawSecretKey(keyValue, "DES");
    }

    @Override
    protected void init(int keysize, SecureRandom random) {
        this.random = random;
    }

    @Override
    protected void init(AlgorithmParameterSpec algParamSpec,
            SecureRandom random) throws InvalidAlgorithmParameterException2 {
        throw new InvalidAlgorithmParameterException2("매개변수는 필요하지 않습니다.");
    }

    @Override
    protected void init(SecureRandom random) {
        this.random = random;
    }

}
