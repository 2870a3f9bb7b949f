/*
 * Computes SHA-256 digests incrementally: updateRange hashes whole 64-byte blocks directly and
 * keeps any leftover in buffer, with the fill level taken from byteCount. transform expands each
 * block into a 64-word schedule using sigma0 and sigma1, then runs 64 rounds that combine
 * bigSigma0, bigSigma1, choose, majority and ROUND_CONSTANTS over eight working words, which are
 * added back into state. finishDigest pads, appends the bit length, writes the eight words out
 * big-endian as 32 bytes and resets, so one instance can digest many messages in turn.
 */
package com.normerio.hsjpki.crypto.provider.md;

import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;

import java.io.Serializable;

public class SHA256 extends MessageDigest2 implements Serializable, Cloneable {
    private static final int DIGEST_LENGTH = 32;
    private static final int BLOCK_LENGTH = 64;
    private static final byte[] PADDING;
    /**
     * Sixty-four constants, one added in each compression round and indexed by round number.
     */
    private static final int[] ROUND_CONSTANTS;
    private transient byte[] singleByte;
    private int[] state;
    private byte[] buffer;
    /**
     * Bytes fed since the last reset; its low six bits are the fill level of buffer.
     */
    private long byteCount;
    /**
     * 64-word schedule, rewritten for each block.
     */
    private transient int[] schedule;

    public SHA256() {
        super("SHA-256");
        this.singleByte = new byte[1];
        this.state = new int[8];
        this.buffer = new byte[64];
        this.schedule = new int[64];
        this.resetDigest();
    }

    /**
     * Mixes the word 15 places back: two rotations and one logical shift, which unlike a rotation
     * drops the low three bits.
     */
    private static int sigma0(int x) {
        return rotateRight(x, 7) ^ rotateRight(x, 18) ^ shiftRight(x, 3);
    }

    private static int shiftRight(int x, int bits) {
        return x >>> bits;
    }

    /**
     * Each output bit is the value shared by at least two of x, y and z.
     */
    private static int majority(int x, int y, int z) {
        return x & z ^ x & y ^ y & z;
    }

    private byte[] finish() {
        byte[] lengthBytes = new byte[8];

        int index;
        for(index = 0; index < 8; ++index) {
            // Bit length in big-endian order; for example, 3 hashed bytes put 24 in the last byte
            // and zeros above it.
            lengthBytes[7 - index] = (byte)((int)(this.byteCount << 3 >>> index * 8));
        }

        // pad so that the message length field ends exactly on a block boundary
        index = (int)(this.byteCount & 63L);
        // Padding takes 1 to 64 bytes so the fill reaches 56 modulo 64: 55 buffered bytes need 1,
        // 56 need a full 64, and the length bytes then close the final block.
        int padLength = index < 56 ? 56 - index : 120 - index;
        this.updateRange(PADDING, 0, padLength);
        this.updateRange(lengthBytes, 0, 8);
        byte[] result = new byte[32];
        int position = 0;

        // Eight words of four bytes fill the 32-byte result.
        for(int word = 0; position < 32; ++word) {
            result[position] = (byte)(this.state[word] >> 24);
            result[position + 1] = (byte)(this.state[word] >> 16);
            result[position + 2] = (byte)(this.state[word] >> 8);
            result[position + 3] = (byte)this.state[word];
            position += 4;
        }

        return result;
    }

    private static int sigma1(int x) {
        return rotateRight(x, 17) ^ rotateRight(x, 19) ^ shiftRight(x, 10);
    }

    private final void transform(byte[] block, int offset) {
        int t;
        for(t = 0; t < 16; ++t) {
            this.schedule[t] = block[offset + 3] & 255 | (block[offset + 2] & 255) << 8 | (block[offset + 1] & 255) << 16 | block[offset] << 24;
            offset += 4;
        }

        for(t = 16; t < 64; ++t) {
            int[] words = this.schedule;
            // Each new word mixes the words 2, 7, 15 and 16 places back, so words 0 to 15 must be
            // loaded first.
            words[t] = sigma1(words[t - 2]) + this.schedule[t - 7] + sigma0(this.schedule[t - 15]) + this.schedule[t - 16];
        }

        int a = this.state[0];
        int b = this.state[1];
        int c = this.state[2];
        int d = this.state[3];
        int e = this.state[4];
        int f = this.state[5];
        int g = this.state[6];
        int h = this.state[7];

        for(int round = 0; round < 64; ++round) {
            // temp1 draws on the e-side words and temp2 on the a-side; both use the old values,
            // then e and a get the new sums while the other six words move down one place.
            int temp1 = h + bigSigma1(e) + choose(e, f, g) + ROUND_CONSTANTS[round] + this.schedule[round];
            int temp2 = bigSigma0(a) + majority(a, b, c);
            h = g;
            g = f;
            f = e;
            e = d + temp1;
            d = c;
            c = b;
            b = a;
            a = temp2 + temp1;
        }

        this.state[0] += a;
        this.state[1] += b;
        this.state[2] += c;
        this.state[3] += d;
        this.state[4] += e;
        this.state[5] += f;
        this.state[6] += g;
        this.state[7] += h;
    }

    private static int bigSigma1(int x) {
        return rotateRight(x, 6) ^ rotateRight(x, 11) ^ rotateRight(x, 25);
    }

    private static int bigSigma0(int x) {
        return rotateRight(x, 2) ^ rotateRight(x, 13) ^ rotateRight(x, 22);
    }

    private static int rotateRight(int x, int bits) {
        // Rotates by joining a left shift of 32 - bits with an unsigned right shift; here it is
        // called only with fixed counts from 2 to 25.
        return x << 32 - bits | x >>> bits;
    }

    private static int choose(int x, int y, int z) {
        // Each set bit of x picks the bit of y, and each clear bit picks the bit of z.
        return ~x & z ^ y & x;
    }

    /**
     * Restores the SHA-256 initial chaining values and clears buffer; also runs after every
     * digest.
     */
    @Override
    protected void resetDigest() {
        this.byteCount = 0L;
        this.state[0] = 1779033703;
        this.state[1] = -1150833019;
        this.state[2] = 1013904242;
        this.state[3] = -1521486534;
        this.state[4] = 1359893119;
        this.state[5] = -1694144372;
        this.state[6] = 528734635;
        this.state[7] = 1541459225;
        ByteArrayUtil.clear(this.buffer);
    }

    @Override
    protected void updateByte(byte value) {
        this.singleByte[0] = value;
        this.updateRange(this.singleByte, 0, 1);
    }

    @Override
    public Object clone() {
        // Copies only the hash progress; the fresh instance has its own scratch arrays.
        SHA256 digest = new SHA256();
        ByteArrayUtil.copyBytes(this.buffer, 0, digest.buffer, 0, 64);
        digest.byteCount = this.byteCount;
        ByteArrayUtil.copyInts(this.state, 0, digest.state, 0, 8);
        return digest;
    }

    protected int getBlockLength() {
        return 64;
    }

    @Override
    protected int declaredLength() {
        return 32;
    }

    protected byte[] updateAndDigest(byte[] input, int length) {
        this.updateRange(input, 0, length);
        return this.finishDigest();
    }

    @Override
    protected void updateRange(byte[] input, int offset, int length) {
        // Fill level before this call; byteCount is advanced at once because the steps below need
        // only the old value.
        int bufferedLength = (int)(this.byteCount & 63L);
        this.byteCount += (long)length;
        int remaining;
        // A partial block is completed and hashed first; if the input cannot fill it, the bytes
        // are only appended and the method returns.
        if (bufferedLength != 0) {
            remaining = 64 - bufferedLength;
            if (remaining <= length) {
                ByteArrayUtil.copyBytes(input, offset, this.buffer, bufferedLength, remaining);
                this.transform(this.buffer, 0);
                length -= remaining;
                offset += remaining;
            } else {
                ByteArrayUtil.copyBytes(input, offset, this.buffer, bufferedLength, length);
                length = 0;
            }

            if (length == 0) {
                return;
            }
        }

        // Full blocks go straight from input to transform; any leftover starts at buffer index 0
        // because the old partial block is already consumed.
        remaining = length;
        while(remaining >= 64) {
            this.transform(input, offset);
            offset += 64;
            remaining -= 64;
        }

        if (remaining > 0) {
            ByteArrayUtil.copyBytes(input, offset, this.buffer, 0, remaining);
        }

    }

    @Override
    protected byte[] finishDigest() {
        byte[] result = this.finish();
        // Resets after finish, which has already fed padding into the state.
        this.resetDigest();
        return result;
    }

    static {
        // Runs once when the class loads, before any constructor, so PADDING and ROUND_CONSTANTS
        // are ready for the first instance.
        byte[] padding = new byte[64];
        padding[0] = -128;
        PADDING = padding;
        int[] constants = new int[]{1116352408, 1899447441, -1245643825, -373957723, 961987163, 1508970993, -1841331548, -1424204075, -670586216, 310598401, 607225278, 1426881987, 1925078388, -2132889090, -1680079193, -1046744716, -459576895, -272742522, 264347078, 604807628, 770255983, 1249150122, 1555081692, 1996064986, -1740746414, -1473132947, -1341970488, -1084653625, -958395405, -710438585, 113926993, 338241895, 666307205, 773529912, 1294757372, 1396182291, 1695183700, 1986661051, -2117940946, -1838011259, -1564481375, -1474664885, -1035236496, -949202525, -778901479, -694614492, -200395387, 275423344, 430227734, 506948616, 659060556, 883997877, 958139571, 1322822218, 1537002063, 1747873779, 1955562222, 2024104815, -2067236844, -1933114872, -1866530822, -1538233109, -1090935817, -965641998};
        ROUND_CONSTANTS = constants;
    }
}
