package com.normerio.hsjpki.common.util;

/**
 * A byte buffer with conversions between binary and hex text.
 */
public class ByteArray {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    private final byte[] buffer;

    public ByteArray(byte[] buffer) {
        this.buffer = buffer;
    }

    public byte[] getBuffer() {
        return buffer;
    }

    /** The hex text (lower case) of the buffer, as the bytes of a new ByteArray. */
    public ByteArray bin2str() {
        byte[] out = new byte[buffer.length * 2];
        for (int i = 0; i < buffer.length; i++) {
            out[2 * i] = (byte) HEX[(buffer[i] >> 4) & 0xf];
            out[2 * i + 1] = (byte) HEX[buffer[i] & 0xf];
        }
        return new ByteArray(out);
    }

    /** The bytes that the buffer's hex text stands for. */
    public ByteArray str2bin() {
        if (buffer.length % 2 != 0) {
            throw new IllegalArgumentException("hex text of odd length");
        }
        byte[] out = new byte[buffer.length / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(buffer[2 * i], 16);
            int lo = Character.digit(buffer[2 * i + 1], 16);
            if (hi < 0 || lo < 0) {
                throw new IllegalArgumentException("not a hex digit at " + (2 * i));
            }
            out[i] = (byte) (hi << 4 | lo);
        }
        return new ByteArray(out);
    }

    /** The buffer read as text in the platform charset. */
    @Override
    public String toString() {
        return new String(buffer);
    }
}
