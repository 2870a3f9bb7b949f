/*
 * Computes SHA-1 digests incrementally: updateByte and updateRange feed bytes, whole 64-byte
 * blocks go straight to transform, and any partial block waits in buffer until more input fills
 * it. The byte count is the one record of how many bytes sit in buffer, through its low six bits,
 * so every update must advance it. finishDigest sends padding and the bit length through the same
 * updateRange path, reads the five state words out big-endian, then resets so the object can hash
 * another message. clone copies buffer, byteCount and state into a fresh instance, giving a
 * separate digest that continues from the same prefix.
 */
package com.normerio.hsjpki.crypto.provider.md;

import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;

import java.io.Serializable;

public class SHA1 extends MessageDigest2 implements Serializable, Cloneable {
    private static final int BLOCK_LENGTH = 64;
    private static final int DIGEST_LENGTH = 20;
    /**
     * A 0x80 byte followed by zeros; finish feeds a prefix of it, so the marker byte always comes
     * first and the rest is zero fill.
     */
    private static final byte[] PADDING;

    /**
     * Scratch array reused by updateByte so a single byte can go through updateRange without a new
     * allocation.
     */
    private transient byte[] singleByte;
    private int[] state;
    /**
     * Holds the bytes of an incomplete block; only the first byteCount & 63 bytes are meaningful.
     */
    private byte[] buffer;
    /**
     * Total bytes fed since the last reset and never masked, so its low six bits give the fill
     * level of buffer and its full value gives the encoded message length.
     */
    private long byteCount;
    private transient int[] schedule;

    static {
        byte[] padding = new byte[64];
        padding[0] = -128;
        PADDING = padding;
    }

    public SHA1() {
        super("SHA-1");
        this.singleByte = new byte[1];
        this.state = new int[5];
        this.buffer = new byte[64];
        this.schedule = new int[80];
        this.resetDigest();
    }

    /**
     * Restores the SHA-1 initial chaining values and empties buffer; finishDigest calls it after
     * every digest so one instance can hash message after message.
     */
    @Override
    protected void resetDigest() {
        this.byteCount = 0L;
        this.state[0] = 1732584193;
        this.state[1] = -271733879;
        this.state[2] = -1732584194;
        this.state[3] = 271733878;
        this.state[4] = -1009589776;
        ByteArrayUtil.clear(this.buffer);
    }

    @Override
    protected void updateByte(byte value) {
        this.singleByte[0] = value;
        this.updateRange(this.singleByte, 0, 1);
    }

    @Override
    public Object clone() {
        // Only buffer, byteCount and state carry the partial hash; the new instance allocates its
        // own scratch schedule and singleByte.
        SHA1 digest = new SHA1();
        ByteArrayUtil.copyBytes(this.buffer, 0, digest.buffer, 0, 64);
        digest.byteCount = this.byteCount;
        ByteArrayUtil.copyInts(this.state, 0, digest.state, 0, 5);
        return digest;
    }

    protected int getBlockLength() {
        return 64;
    }

    @Override
    protected int declaredLength() {
        return 20;
    }

    protected byte[] updateAndDigest(byte[] input, int length) {
        this.updateRange(input, 0, length);
        return this.finishDigest();
    }

    @Override
    protected void updateRange(byte[] input, int offset, int length) {
        // The fill level is read before byteCount advances, because the later steps need the old
        // level.
        int bufferedLength = (int)(this.byteCount & 63L);
        this.byteCount += (long)length;
        int remaining;
        // Tops up a partly filled buffer first: with 10 bytes buffered and 100 incoming, 54
        // complete the block, which is transformed, and 46 remain from offset+54; if fewer than 54
        // arrive they are only appended.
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

        // Whole blocks are hashed straight from input, with no copy into buffer.
        remaining = length;
        while(remaining >= 64) {
            this.transform(input, offset);
            offset += 64;
            remaining -= 64;
        }

        // The tail always lands at index 0 here, since any earlier partial block was completed
        // above; in the example the 46 bytes go there, matching 110 & 63 = 46.
        if (remaining > 0) {
            ByteArrayUtil.copyBytes(input, offset, this.buffer, 0, remaining);
        }

    }

    @Override
    protected byte[] finishDigest() {
        byte[] result = this.finish();
        // finish pushes padding through the running state, so the reset is needed before the
        // instance can take a new message.
        this.resetDigest();
        return result;
    }

    private byte[] finish() {
        // Builds the message length in bits as a big-endian 64-bit value; the shift by 3
        // multiplies byteCount by 8 and keeps only the low 64 bits.
        byte[] lengthBytes = new byte[8];

        int index;
        for(index = 0; index < 8; ++index) {
            lengthBytes[7 - index] = (byte)((int)(this.byteCount << 3 >>> index * 8));
        }

        // pad so that the message length field ends exactly on a block boundary
        index = (int)(this.byteCount & 63L);
        // With 3 bytes buffered, 53 padding bytes bring the fill to 56 and the 8 length bytes
        // complete the block; with 60 buffered, 60 padding bytes reach 120 and the length ends a
        // second block. The result is always 1 to 64 bytes.
        int padLength = index < 56 ? 56 - index : 120 - index;
        this.updateRange(PADDING, 0, padLength);
        // The length bytes were captured before padding, so the growth of byteCount from these
        // calls does not alter them.
        this.updateRange(lengthBytes, 0, 8);
        byte[] result = new byte[20];
        int position = 0;

        // Writes each state word big-endian; five words of four bytes fill the 20-byte result.
        for(int word = 0; position < 20; ++word) {
            result[position] = (byte)(this.state[word] >> 24);
            result[position + 1] = (byte)(this.state[word] >> 16);
            result[position + 2] = (byte)(this.state[word] >> 8);
            result[position + 3] = (byte)this.state[word];
            position += 4;
        }

        return result;
    }

    /**
     * Handles one 64-byte block at offset: it expands the block into the 80-word schedule, runs 80
     * rounds over working copies of state, then adds the results back into state.
     */
    private final void transform(byte[] block, int offset) {
        int t;
        for(t = 0; t < 16; ++t) {
            // Big-endian word load; the top byte needs no mask because the shift by 24 pushes its
            // sign-extension bits out.
            this.schedule[t] = block[offset + 3] & 255 | (block[offset + 2] & 255) << 8 | (block[offset + 1] & 255) << 16 | block[offset] << 24;
            offset += 4;
        }

        // W[t] = rotl1(W[t-3] ^ W[t-8] ^ W[t-14] ^ W[t-16])
        for(t = 16; t < 80; ++t) {
            int mixed = this.schedule[t - 3] ^ this.schedule[t - 8] ^ this.schedule[t - 14] ^ this.schedule[t - 16];
            this.schedule[t] = mixed << 1 | mixed >>> 31;
        }

        int a = this.state[0];
        int b = this.state[1];
        int c = this.state[2];
        int d = this.state[3];
        int e = this.state[4];
        int temp;

        // Four groups of 20 rounds differ only in the mixing function and the added constant; each
        // round rotates a left by 5 and b left by 30 and moves the working words down one place,
        // with int overflow giving sums modulo 2^32.
        for(t = 0; t < 20; ++t) {
            temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + this.schedule[t] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for(t = 20; t < 40; ++t) {
            temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + this.schedule[t] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for(t = 40; t < 60; ++t) {
            // Majority function: each bit takes the value held by at least two of b, c and d.
            temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + this.schedule[t] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        for(t = 60; t < 80; ++t) {
            temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + this.schedule[t] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }

        // Adding into state, rather than assigning, chains this block to every earlier one.
        this.state[0] += a;
        this.state[1] += b;
        this.state[2] += c;
        this.state[3] += d;
        this.state[4] += e;
    }
}
