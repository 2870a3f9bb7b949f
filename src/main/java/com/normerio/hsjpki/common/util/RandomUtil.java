package com.normerio.hsjpki.common.util;

/**
 * Random byte strings from the shared {@link RandomSource}.
 */
public class RandomUtil {

    public static byte[] nextBytes(int length) {
        byte[] out = new byte[length];
        RandomSource.getInstance().getRandom().nextBytes(out);
        return out;
    }
}
