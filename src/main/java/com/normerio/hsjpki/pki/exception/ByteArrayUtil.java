package com.normerio.hsjpki.pki.exception;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Small byte and int array helpers used by the digests, ciphers and encoders.
 */
public class ByteArrayUtil {

    public static void clear(byte[] a) {
        if (a != null) {
            Arrays.fill(a, (byte) 0);
        }
    }

    public static void wipe(byte[] a) {
        clear(a);
    }

    /** Fills the array with zero bytes. */
    public static void fill(byte[] a) {
        clear(a);
    }

    public static void copy(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    public static void copy(int[] src, int srcOff, int[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    public static void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    public static void copyInts(int[] src, int srcOff, int[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    /** Packs {@code count} ints from groups of four bytes, least significant byte first. */
    public static void bytesToInts(byte[] src, int srcOff, int[] dst, int dstOff, int count) {
        for (int i = 0; i < count; i++) {
            int p = srcOff + i * 4;
            dst[dstOff + i] = (src[p] & 0xff) | (src[p + 1] & 0xff) << 8
                    | (src[p + 2] & 0xff) << 16 | (src[p + 3] & 0xff) << 24;
        }
    }

    /** out[i] = a[i] ^ b[i] over the length of out. */
    public static void xor(byte[] a, byte[] b, byte[] out) {
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) (a[i] ^ b[i]);
        }
    }

    public static boolean areEqual(byte[] a, byte[] b) {
        if (a == null || b == null) {
            return a == b;
        }
        return MessageDigest.isEqual(a, b);
    }

    public static boolean isEqual(byte[] a, byte[] b) {
        return areEqual(a, b);
    }
}
