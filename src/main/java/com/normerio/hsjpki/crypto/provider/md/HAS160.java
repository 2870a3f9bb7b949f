/*
 * Computes a 20-byte digest over 64-byte blocks with a five-word chaining state. Input arrives
 * through updateByte or updateRange, which fill buffer and hand each full 64-byte block to
 * processBlock. finishDigest pads the tail through padAndEncode, writes state out least
 * significant byte first, and calls resetDigest so the object can hash a new message. byteCount is
 * the only record of how much of buffer is filled, so buffer, byteCount and state must always move
 * together, as clone does.
 */
package com.normerio.hsjpki.crypto.provider.md;

import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;

import java.io.Serializable;

public class HAS160 extends MessageDigest2 implements Serializable, Cloneable {

	private static final int DIGEST_LENGTH = 20;
	private static final int BLOCK_LENGTH = 64;

	/**
	 * Left-rotation amount applied to a in each of the 80 steps, indexed by processIndex.
	 */
	private final static int[] shifts = new int[] { 5, 11, 7, 15, 6, 13, 8, 14,
			7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13, 5, 11, 7, 15, 6, 13, 8,
			14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13, 5, 11, 7, 15, 6, 13,
			8, 14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13, 5, 11, 7, 15, 6,
			13, 8, 14, 7, 12, 9, 11, 8, 15, 6, 12, 9, 14, 5, 13, };

	/**
	 * For each of the 80 steps, which entry of words is mixed in: values 0-15 are message words
	 * and 16-31 are the derived XOR words. Entries 1, 39, 46 and 74 are never assigned, so they
	 * keep Java's default 0 and select words[0].
	 */
	private final static int[] messageIndex = new int[80];

	/**
	 * Padding source: a single 1 bit (0x80) followed by zeros; padAndEncode takes only as many
	 * bytes as the tail needs.
	 */
	private static final byte padding[] = new byte[BLOCK_LENGTH];

	static {
		messageIndex[0] = 16;
		messageIndex[2] = 1;
		messageIndex[3] = 2;
		messageIndex[4] = 3;
		messageIndex[5] = 17;
		messageIndex[6] = 4;
		messageIndex[7] = 5;
		messageIndex[8] = 6;
		messageIndex[9] = 7;
		messageIndex[10] = 18;
		messageIndex[11] = 8;
		messageIndex[12] = 9;
		messageIndex[13] = 10;
		messageIndex[14] = 11;
		messageIndex[15] = 19;
		messageIndex[16] = 12;
		messageIndex[17] = 13;
		messageIndex[18] = 14;
		messageIndex[19] = 15;
		messageIndex[20] = 20;
		messageIndex[21] = 3;
		messageIndex[22] = 6;
		messageIndex[23] = 9;
		messageIndex[24] = 12;
		messageIndex[25] = 21;
		messageIndex[26] = 15;
		messageIndex[27] = 2;
		messageIndex[28] = 5;
		messageIndex[29] = 8;
		messageIndex[30] = 22;
		messageIndex[31] = 11;
		messageIndex[32] = 14;
		messageIndex[33] = 1;
		messageIndex[34] = 4;
		messageIndex[35] = 23;
		messageIndex[36] = 7;
		messageIndex[37] = 10;
		messageIndex[38] = 13;
		messageIndex[40] = 24;
		messageIndex[41] = 12;
		messageIndex[42] = 5;
		messageIndex[43] = 14;
		messageIndex[44] = 7;
		messageIndex[45] = 25;
		messageIndex[47] = 9;
		messageIndex[48] = 2;
		messageIndex[49] = 11;
		messageIndex[50] = 26;
		messageIndex[51] = 4;
		messageIndex[52] = 13;
		messageIndex[53] = 6;
		messageIndex[54] = 15;
		messageIndex[55] = 27;
		messageIndex[56] = 8;
		messageIndex[57] = 1;
		messageIndex[58] = 10;
		messageIndex[59] = 3;
		messageIndex[60] = 28;
		messageIndex[61] = 7;
		messageIndex[62] = 2;
		messageIndex[63] = 13;
		messageIndex[64] = 8;
		messageIndex[65] = 29;
		messageIndex[66] = 3;
		messageIndex[67] = 14;
		messageIndex[68] = 9;
		messageIndex[69] = 4;
		messageIndex[70] = 30;
		messageIndex[71] = 15;
		messageIndex[72] = 10;
		messageIndex[73] = 5;
		messageIndex[75] = 31;
		messageIndex[76] = 11;
		messageIndex[77] = 6;
		messageIndex[78] = 1;
		messageIndex[79] = 12;

		padding[0] = (byte) (1 << 7);
	}

	/**
	 * Scratch array so updateByte can go through updateRange without allocating per byte.
	 */
	private transient byte singleByte[] = new byte[1];

	private int[] state;

	/**
	 * Holds the unprocessed tail of the message; the count of valid bytes is byteCount mod 64 and
	 * is not tracked separately.
	 */
	private byte[] buffer;

	/**
	 * Total bytes fed since the last reset; its low six bits give the write position in buffer,
	 * and it becomes the bit length at finish.
	 */
	private long byteCount;

	/**
	 * Per-block scratch: 16 little-endian message words, then 16 XOR combinations of them, rebuilt
	 * by every processBlock call.
	 */
	private transient int[] words;

	public HAS160() {
		super("HAS160");
		state = new int[5];
		buffer = new byte[BLOCK_LENGTH];
		words = new int[BLOCK_LENGTH / 2];
		resetDigest();
	}

	private byte[] padAndEncode() {

		byte[] bitCount = new byte[8];

		// The bit length is captured before padding because the two updateRange calls below add to
		// byteCount.
		long value = (byteCount << 3);
		for (int i = 0; i < 8; i++) {
			bitCount[i] = (byte) (value >>> (8 * i));
		}

		int index = (int) (byteCount & 0x3f);
		// Pads so that data plus the 8 length bytes end on a block boundary: with 10 bytes
		// buffered padLen is 46 (10+46+8=64); with 60 buffered it is 60 (60+60+8=128, two blocks).
		int padLen = index >= 56 ? 120 - index : 56 - index;

		updateRange(padding, 0, padLen);
		// Feeding the length through updateRange completes the final block, so processBlock has
		// already folded it into state before state is read below.
		updateRange(bitCount, 0, 8);

		byte[] digest = new byte[DIGEST_LENGTH];
		// Each of the five state words is written least significant byte first.
		for (int intIndex = 0, byteIndex = 0; byteIndex < DIGEST_LENGTH; byteIndex += 4, intIndex++) {
			digest[byteIndex] = (byte) (state[intIndex]);
			digest[byteIndex + 1] = (byte) (state[intIndex] >> 8);
			digest[byteIndex + 2] = (byte) (state[intIndex] >> 16);
			digest[byteIndex + 3] = (byte) (state[intIndex] >> 24);
		}

		return digest;
	}

	private final void processBlock(byte[] block, int blockOffset) {
		int wordOffset;

		// Extract and convert block bytes => words
		for (wordOffset = 0; wordOffset < 16; wordOffset++) {
			// Little-endian load; the top byte needs no mask because << 24 shifts its
			// sign-extended bits out.
			words[wordOffset] = ((block[blockOffset] & 0xff) & 0xff)
					| ((block[blockOffset + 1] & 0xff) << 8)
					| ((block[blockOffset + 2] & 0xff) << 16)
					| ((block[blockOffset + 3]) << 24);
			blockOffset += 4;
		}

		// Transform block
		words[16] = words[8] ^ words[9] ^ words[10] ^ words[11];
		words[17] = words[12] ^ words[13] ^ words[14] ^ words[15];
		words[18] = words[0] ^ words[1] ^ words[2] ^ words[3];
		words[19] = words[4] ^ words[5] ^ words[6] ^ words[7];
		words[20] = words[11] ^ words[14] ^ words[1] ^ words[4];
		words[21] = words[7] ^ words[10] ^ words[13] ^ words[0];
		words[22] = words[3] ^ words[6] ^ words[9] ^ words[12];
		words[23] = words[15] ^ words[2] ^ words[5] ^ words[8];
		words[24] = words[4] ^ words[13] ^ words[6] ^ words[15];
		words[25] = words[8] ^ words[1] ^ words[10] ^ words[3];
		words[26] = words[12] ^ words[5] ^ words[14] ^ words[7];
		words[27] = words[0] ^ words[9] ^ words[2] ^ words[11];
		words[28] = words[15] ^ words[10] ^ words[5] ^ words[0];
		words[29] = words[11] ^ words[6] ^ words[1] ^ words[12];
		words[30] = words[7] ^ words[2] ^ words[13] ^ words[8];
		words[31] = words[3] ^ words[14] ^ words[9] ^ words[4];

		// ABCDE
		int a = state[0];
		int b = state[1];
		int c = state[2];
		int d = state[3];
		int e = state[4];

		// processIndex runs on across four loops of 20 steps. Each loop has its own boolean
		// function of b, c and d, its own added constant, and its own rotation of b (10, 17, 25,
		// 30 bits) as b moves into c.
		int processIndex = 0;
		while (processIndex < 20) {
			e =
					// rotl(a, shifts[processIndex])
					((a << shifts[processIndex])
							| (a >>> (32 - shifts[processIndex])))
							// ( (b & c) | (~b & d) ) + words[messageIndex[processIndex]] + 0
							+ ((b & c) | (~b & d))
							+ words[messageIndex[processIndex]]
							+ ((0x00000000)) + e;

			// ABCDE <- EABCD
			int t = a;
			// The new value goes into a and the other registers shift down one place, with the old
			// b rotated before it becomes c.
			a = e;
			e = d;
			d = c;
			c = (b << 10) | (b >>> 22);
			b = t;
			processIndex++;
		}

		while (processIndex < 40) {
			e =
					// rotl(a, shifts[processIndex])
					((a << shifts[processIndex])
							| (a >>> (32 - shifts[processIndex])))
							// ( b ^ c ^ d ) + words[messageIndex[processIndex]] + 0x5a827999
							+ (b ^ c ^ d) + words[messageIndex[processIndex]]
							+ ((0x5a827999)) + e;

			// ABCDE <- EABCD
			int t = a;
			a = e;
			e = d;
			d = c;
			c = (b << 17) | (b >>> 15);
			b = t;
			processIndex++;
		}

		while (processIndex < 60) {
			e =
					// rotl(a, shifts[processIndex])
					((a << shifts[processIndex])
							| (a >>> (32 - shifts[processIndex])))
							// ( (~d | b) ^ c ) + words[messageIndex[processIndex]] + 0x6ed9eba1
							+ ((~d | b) ^ c) + words[messageIndex[processIndex]]
							+ ((0x6ed9eba1)) + e;

			// ABCDE <- EABCD
			int t = a;
			a = e;
			e = d;
			d = c;
			c = (b << 25) | (b >>> 7);
			b = t;
			processIndex++;
		}

		while (processIndex < 80) {
			e =
					// rotl(a, shifts[processIndex])
					((a << shifts[processIndex])
							| (a >>> (32 - shifts[processIndex])))
							// ( b ^ c ^ d ) + words[messageIndex[processIndex]] + 0x8f1bbcdc
							+ ((b ^ c ^ d)) + words[messageIndex[processIndex]]
							+ ((0x8f1bbcdc)) + e;

			// ABCDE <- EABCD
			int t = a;
			a = e;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = t;
			processIndex++;
		}

		// Feed-forward: the block's result is added to the chaining state, wrapping mod 2^32.
		state[0] += a;
		state[1] += b;
		state[2] += c;
		state[3] += d;
		state[4] += e;
	}

	@Override
	protected void resetDigest() {
		// Also reached from the constructor and from finishDigest, so a fresh or finished object
		// starts from these fixed initial words with an empty count.
		byteCount = 0;
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;
		state[4] = 0xc3d2e1f0;

		ByteArrayUtil.clear(buffer);
	}

	@Override
	protected void updateByte(byte input) {
		singleByte[0] = input;
		updateRange(singleByte, 0, 1);
	}

	@Override
	public Object clone() {
		// The copy starts as a fresh object and then receives the buffer, count and state, so the
		// two objects hash on independently. words is not copied because processBlock overwrites
		// it before use.
		HAS160 copy = new HAS160();
		ByteArrayUtil.copy(buffer, 0, copy.buffer, 0, buffer.length);
		copy.byteCount = byteCount;
		ByteArrayUtil.copy(state, 0, copy.state, 0, state.length);
		return copy;
	}

	@Override
	protected int declaredLength() {
		return DIGEST_LENGTH;
	}

	protected int getBlockLength() {
		return BLOCK_LENGTH;
	}

	@Override
	protected void updateRange(byte[] input, int offset, int length) {
		// Example: byteCount 60 and length 10 give bufferIndex 60 and partialBlockLength 4. Four
		// bytes complete the buffer, which is processed, and the last six are stored at buffer[0].
		int bufferIndex = (int) (byteCount & 0x3f);
		int partialBlockLength = BLOCK_LENGTH - bufferIndex;
		// byteCount is advanced up front; the rest of the method works from the local bufferIndex,
		// so this order does not change the result.
		byteCount += length;
		if (bufferIndex != 0) {
			if (partialBlockLength <= length) {
				ByteArrayUtil.copy(input, offset, buffer, bufferIndex,
						partialBlockLength);
				processBlock(buffer, 0);
				offset += partialBlockLength;
				length -= partialBlockLength;
			} else {
				ByteArrayUtil.copy(input, offset, buffer, bufferIndex, length);
				length = 0;
			}
			// Returning here leaves input that only partly fills the buffer waiting for more data.
			if (length == 0) {
				return;
			}
		}

		// Whole blocks are hashed directly from input without being copied into buffer.
		while (length >= BLOCK_LENGTH) {
			processBlock(input, offset);
			offset += BLOCK_LENGTH;
			length -= BLOCK_LENGTH;
		}

		// Leftover bytes start at buffer[0] because any earlier partial block was completed above.
		if (length > 0) {
			ByteArrayUtil.copy(input, offset, buffer, 0, length);
		}
	}

	@Override
	protected byte[] finishDigest() {
		// Reset runs after encoding, so the returned digest is unaffected and the object is ready
		// for a new message.
		byte[] digest = padAndEncode();
		resetDigest();
		return digest;
	}

	/**
	 * Hashes the first length bytes of input on top of anything already fed, then finishes and
	 * resets.
	 */
	protected byte[] digestBytes(byte[] input, int length) {
		updateRange(input, 0, length);
		return finishDigest();
	}

}
