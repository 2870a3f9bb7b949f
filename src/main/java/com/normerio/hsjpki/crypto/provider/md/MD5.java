/*
 * Computes the MD5 digest: 16 bytes from a four-word state updated for each 64-byte block.
 * updateByte and updateRange collect input in buffer and pass each full block to processBlock.
 * finishDigest calls padAndEncode to append padding and the bit length, emits state least
 * significant byte first, then resets. The buffering, padding and clone logic follow the same
 * pattern as the HAS160 class, with the low six bits of byteCount giving how full the buffer is.
 */
package com.normerio.hsjpki.crypto.provider.md;

import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;

import java.io.Serializable;

public class MD5 extends MessageDigest2 implements Serializable, Cloneable {

	private static final int DIGEST_LENGTH = 16;

	private static final int BLOCK_LENGTH = 64;

	/**
	 * Left-rotation amount for each of the 64 steps.
	 */
	private final static int[] shifts = new int[] { 7, 12, 17, 22, 7, 12, 17,
			22, 7, 12, 17, 22, 7, 12, 17, 22, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9,
			14, 20, 5, 9, 14, 20, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
			4, 11, 16, 23, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10,
			15, 21 };

	private final static int[] constants = new int[] { 0xd76aa478, 0xe8c7b756,
			0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613,
			0xfd469501, 0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be,
			0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821, 0xf61e2562,
			0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453,
			0xd8a1e681, 0xe7d3fbc8, 0x21e1cde6, 0xc33707d6, 0xf4d50d87,
			0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
			0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44,
			0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70, 0x289b7ec6, 0xeaa127fa,
			0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8,
			0xc4ac5665, 0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039,
			0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1, 0x6fa87e4f,
			0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235,
			0x2ad7d2bb, 0xeb86d391 };

	private static final byte padding[] = new byte[BLOCK_LENGTH];
	static {
		// PAD
		padding[0] = (byte) (1 << 7);
	}

	/**
	 * Order in which the 16 message words are read in each step; the first round reads them in
	 * order.
	 */
	private final static int[] messageIndex = new int[64];
	static {
		// Message word order for each of the four rounds
		for (int i = 1; i < 16; i++) {
			messageIndex[i] = i;
		}
		// Round two starts at word 1 and steps by 5 mod 16, giving 1, 6, 11, 0, 5 and so on; the
		// next two loops use start 5 with step 3 and start 0 with step 7.
		for (int i = 16, j = 1; i < 32; j = (j + 5) % 16, i++)
			messageIndex[i] = j;
		for (int i = 32, j = 5; i < 48; j = (j + 3) % 16, i++)
			messageIndex[i] = j;
		for (int i = 48, j = 0; i < 64; j = (j + 7) % 16, i++)
			messageIndex[i] = j;

	}

	private int[] state;

	private byte buffer[];

	private long byteCount;

	private transient int[] words;

	/**
	 * Lets updateByte go through updateRange without allocating.
	 */
	private transient byte singleByte[] = new byte[1];

	public MD5() {
		super("MD5");
		state = new int[4];
		words = new int[BLOCK_LENGTH / 4];
		buffer = new byte[BLOCK_LENGTH];

		resetDigest();
	}

	private byte[] padAndEncode() {

		byte[] bitCount = new byte[8];
		// The bit length is taken before padding, since the updateRange calls below increase
		// byteCount.
		long count = byteCount << 3;
		for (int i = 0; i < 8; i++) {
			bitCount[i] = (byte) (count >>> (8 * i));
		}

		int index = (int) (byteCount & 0x3f);
		// Brings data plus the 8 length bytes up to a multiple of 64; with 56 bytes buffered,
		// padlen is 64, so a whole extra block is added.
		int padlen = (index < 56) ? (56 - index) : (120 - index);

		updateRange(padding, 0, padlen);
		updateRange(bitCount, 0, 8);
		byte[] digest = new byte[DIGEST_LENGTH];

		// Writes the four state words, each least significant byte first.
		for (int i = 0, j = 0; i < DIGEST_LENGTH; i += 4, j++) {
			digest[i] = (byte) (state[j]);
			digest[i + 1] = (byte) (state[j] >> 8);
			digest[i + 2] = (byte) (state[j] >> 16);
			digest[i + 3] = (byte) (state[j] >> 24);
		}

		return digest;
	}

	private final void processBlock(byte[] block, int offset) {
		for (int i = 0; i < 16; i++) {
			// Little-endian word load; the fourth byte is left unmasked because << 24 discards its
			// sign extension.
			words[i] = ((block[offset] & 0xff) & 0xff)
					| ((block[offset + 1] & 0xff) << 8)
					| ((block[offset + 2] & 0xff) << 16)
					| ((block[offset + 3]) << 24);
			offset += 4;
		}

		int A = state[0];
		int B = state[1];
		int C = state[2];
		int D = state[3];

		// Round F
		for (int i = 0; i < 16; i++) {
			// Each step adds the round function, message word and constant to A, rotates left,
			// then adds B.
			A = (A + ((B & C) | ((~B) & D)) + words[i] + constants[i]);
			A = (A << shifts[i]) | (A >>> (32 - shifts[i]));
			A += B;

			// ABCD <- DABC
			int t = A;
			// Rotates the roles so the new value becomes B and D moves into A for the next step.
			A = D;
			D = C;
			C = B;
			B = t;
		}
		// Round G
		for (int i = 16; i < 32; i++) {
			A = (A + ((B & D) | (C & (~D))) + words[messageIndex[i]] + constants[i]);
			A = (A << shifts[i]) | (A >>> (32 - shifts[i]));
			A += B;

			// ABCD <- DABC
			int t = A;
			A = D;
			D = C;
			C = B;
			B = t;
		}
		// Round H
		for (int i = 32; i < 48; i++) {
			A = (A + (B ^ C ^ D) + words[messageIndex[i]] + constants[i]);
			A = (A << shifts[i]) | (A >>> (32 - shifts[i]));
			A += B;

			// ABCD <- DABC
			int t = A;
			A = D;
			D = C;
			C = B;
			B = t;
		}
		// Round I
		for (int i = 48; i < 64; i++) {
			A = (A + (C ^ (B | (~D))) + words[messageIndex[i]] + constants[i]);
			A = (A << shifts[i]) | (A >>> (32 - shifts[i]));
			A += B;

			// ABCD <- DABC
			int t = A;
			A = D;
			D = C;
			C = B;
			B = t;
		}

		// Adds the block's result into the chaining state mod 2^32.
		state[0] += A;
		state[1] += B;
		state[2] += C;
		state[3] += D;
	}

	@Override
	protected void resetDigest() {
		byteCount = 0L;
		state[0] = 0x67452301;
		state[1] = 0xefcdab89;
		state[2] = 0x98badcfe;
		state[3] = 0x10325476;

		ByteArrayUtil.clear(buffer);
	}

	@Override
	protected void updateByte(byte bin) {
		singleByte[0] = bin;
		updateRange(singleByte, 0, 1);
	}

	protected byte[] digestBytes(byte[] input, int length) {
		updateRange(input, 0, length);
		return finishDigest();
	}

	protected int getBlockLength() {
		return BLOCK_LENGTH;
	}

	@Override
	public Object clone() {
		// A fresh instance with copied buffer, count and state gives an independent copy; words is
		// per-block scratch and needs no copying.
		MD5 copy = new MD5();
		ByteArrayUtil.copy(buffer, 0, copy.buffer, 0, BLOCK_LENGTH);
		copy.byteCount = byteCount;
		ByteArrayUtil.copy(state, 0, copy.state, 0, 4);
		return copy;
	}

	@Override
	protected int declaredLength() {
		return DIGEST_LENGTH;
	}

	@Override
	protected void updateRange(byte[] input, int offset, int length) {
		// The low six bits of byteCount give how many bytes already sit in buffer.
		int bufferIndex = (int) (byteCount & 0x3f);
		int partialBlockLength = BLOCK_LENGTH - bufferIndex;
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
			if (length == 0) {
				return;
			}
		}

		// Whole blocks are processed straight from input.
		while (length >= BLOCK_LENGTH) {
			processBlock(input, offset);
			offset += BLOCK_LENGTH;
			length -= BLOCK_LENGTH;
		}

		if (length > 0) {
			ByteArrayUtil.copy(input, offset, buffer, 0, length);
		}
	}

	@Override
	protected byte[] finishDigest() {
		// The digest is taken before resetDigest clears state and count for the next message.
		byte[] digest = padAndEncode();
		resetDigest();
		return digest;
	}
}
