/*
 * Implements DES on 8-byte blocks with 8-byte raw keys, optionally chained CBC-style when mode is
 * 2. Two static tables are built once from packed strings: SBOX drives the key schedule and
 * SP_TABLE the round function. init checks the key, loads the chaining vector when needed and then
 * calls setKey, which fills subkeys with two words per round. setMode must run before init for
 * mode 2 to load a vector without params. Each update or crypt call then transforms one block
 * through cryptBlock, which keeps chainBlock across calls.
 */
package com.normerio.hsjpki.crypto.provider.cipher;

import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.pki.exception.ArrayZeroizer;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;

import java.security.SecureRandom;

final class RawDES extends RawCipher {
	private static final int BLOCK_SIZE = 8;
	private static final int KEY_SIZE = 8;
	private static final int ROUNDS = 16;
	/**
	 * Two 32-bit words per round, so 32 entries in all.
	 */
	private static final int SUBKEY_LENGTH = ROUNDS * 2;
	/**
	 * Key-schedule lookup: eight 64-entry blocks, each mapping a 6-bit group of key bits to the
	 * subkey bits it sets; setKey indexes blocks 0-3 from the c half and blocks 4-7 from the d
	 * half.
	 */
	private static final int[] SBOX = new int[512];
	/**
	 * Round-function lookup: eight 64-entry blocks at offsets 0, 64, ..., 448, each mapping a
	 * 6-bit input to the output bits it sets.
	 */
	private static final int[] SP_TABLE = new int[512];

	static {
		// key schedule tables: each entry gives a target bit (offset by 64), entries equal to 32 are skipped
		String s = "D]PKESYM`UBJ\\@RXA`I[T`HC`LZQ\\PB]TL`[C`JQ@Y`HSXDUIZRAM`EK";
		int bitIndex = 0;
		int offset = 0;
		// Each character whose target is not 32 assigns the next bit of the current 6-bit index.
		// After six such characters, offset moves to the next 64-entry block.
		for (int pos = 0; pos < 56; pos++) {
			int target = s.charAt(pos) - 64;
			if (target != 32) {
				int next = bitIndex + 1;
				int mask = 1 << bitIndex;
				// Every index value with this bit set gets the target bit, so one lookup ORs
				// together the targets of all the bits set in its index.
				for (int value = 0; value < 64; value++) {
					if ((mask & value) != 0) {
						SBOX[offset + value] |= 1 << target;
					}
				}
				if (next == 6) {
					offset += 64;
					bitIndex = 0;
				} else {
					bitIndex = next;
				}
			}
		}

		// round function tables: 3-bit codes, two per character, describing where each output bit is set
		s = "g3H821:80:H03BA0@N1290BAA88::3112aIH8:8282@0@AH0:1W3A8P810@22;22A18^@9H9@129:<8@822`?:@0@8PH2H81A19:G1@03403A0B1;:0@1g192:@919AA0A109:W21492H@0051919811:215011139883942N8::3112A2:31981jM118::A101@I88:1aN0<@030128:X;811`920:;H0310D1033@W980:8A4@804A3803o1A2021B2:@1AH023GA:8:@81@@12092B:098042P@:0:A0HA9>1;289:@1804:40Ph=1:H0I0HP0408024bC9P8@I808A;@0@0PnH0::8:19J@818:@iF0398:8A9H0<13@001@11<8;@82B01P0a2989B:0AY0912889bD0A1@B1A0A0AB033O91182440A9P8@I80n@1I03@1J828212A`A8:12B1@19A9@9@8^B:0@H00<82AB030bB840821Q:8310A302102::A1::20A1;8";
		// Counts 3-bit codes, two per character (char minus 48), low three bits first: codeIndex
		// >> 1 picks the character and (codeIndex & 1) * 3 the shift.
		int codeIndex = 0;
		for (int bit = 0; bit < 32; bit++) {
			int mask = 1 << bit;
			// Starting at -1 lets a first step of 1 land on entry 0.
			int pos = -1;
			// n counts only entries that get set, so each output bit ends up set in exactly 32
			// entries. Every set step moves pos forward by at least 1, so those entries are
			// distinct.
			for (int n = 0; n < 32; n++) {
				int code = ((s.charAt(codeIndex >> 1) - 48) >> ((codeIndex & 1) * 3)) & 7;
				codeIndex++;
				// Codes 0-4 step forward 1-5 entries and set the bit; e.g. code 2 from pos 10 sets
				// entry 13.
				if (code < 5) {
					code++;
					pos += code;
					SP_TABLE[pos] |= mask;
				} else {
					// Codes 5-7 read the next 3-bit code as their argument.
					int arg = ((s.charAt(codeIndex >> 1) - 48) >> ((codeIndex & 1) * 3)) & 7;
					codeIndex++;
					// Code 5 steps arg + 6 entries, so 6 to 13.
					if (code == 5) {
						arg += 6;
						pos += arg;
						SP_TABLE[pos] |= mask;
					} else if (code == 6) {
						// Code 6 jumps arg whole 64-entry blocks plus one entry, then sets that
						// entry.
						pos += (arg << 6) + 1;
						SP_TABLE[pos] |= mask;
					} else {
						// Code 7 jumps arg blocks without setting anything; n-- keeps this skip
						// from counting toward the 32 set entries.
						pos += arg << 6;
						n--;
					}
				}
			}
		}
	}
	

	/**
	 * Chosen by setKey and selects encryptRounds or decryptRounds. It is separate from mode, which
	 * only turns chaining on or off.
	 */
	private boolean encrypting;

	/**
	 * Holds what prepareIv returned, or null when init ran with mode not 2 and no params.
	 */
	private byte[] iv;
	private int[] subkeys = new int[SUBKEY_LENGTH];

	/**
	 * CBC feedback as two words. init loads it from the IV, and in mode 2 cryptBlock replaces it
	 * after each block with that block's ciphertext.
	 */
	private int[] chainBlock = new int[2];
	

	public RawDES() {
		
	}

	/**
	 * Rearranges the block's 64 bits with five masked exchanges. Each step t = ((a >>> s) ^ b) &
	 * mask swaps the masked bits of b with the bits of a lying s places higher. Shifts run 1, 8,
	 * 2, 16, 4, and the words are stored back in swapped slots. cryptBlock applies it after the
	 * rounds.
	 */
	static void initialPermute(int[] block)
    {
        int right = block[1];
        int left = block[0];
        int t = ((left >>> 1) ^ right) & 1431655765;
        right ^= t;
        left ^= t << 1;
        t = ((right >>> 8) ^ left) & 16711935;
        left ^= t;
        right ^= t << 8;
        t = ((left >>> 2) ^ right) & 858993459;
        right ^= t;
        left ^= t << 2;
        t = ((right >>> 16) ^ left) & 65535;
        left ^= t;
        right ^= t << 16;
        t = ((left >>> 4) ^ right) & 252645135;
        right ^= t;
        left ^= t << 4;
        block[0] = right;
        block[1] = left;
    }

    /**
     * Same kind of exchange steps, with shifts 4, 16, 2, 8, 1 (the reverse of initialPermute's
     * order). cryptBlock applies it before the rounds.
     */
    static void finalPermute(int[] block)
    {
        int left = block[0];
        int right = block[1];
        int t = ((right >>> 4) ^ left) & 252645135;
        left ^= t;
        right ^= t << 4;
        t = ((left >>> 16) ^ right) & 65535;
        right ^= t;
        left ^= t << 16;
        t = ((right >>> 2) ^ left) & 858993459;
        left ^= t;
        right ^= t << 2;
        t = ((left >>> 8) ^ right) & 16711935;
        right ^= t;
        left ^= t << 8;
        t = ((right >>> 1) ^ left) & 1431655765;
        left ^= t;
        right ^= t << 1;
        block[0] = left;
        block[1] = right;
    }
    

    /**
     * Derives the 16 round subkeys into the existing subkeys array. The parameter mode is init's
     * opmode and shadows the field; only ENCRYPT_MODE makes encrypting true, so every other value
     * selects decryption.
     */
    private void setKey(Key2 key, int mode)
			throws InvalidKeyException2 {
		encrypting = mode == RawCipher.ENCRYPT_MODE;
		byte[] key_byte = key.getEncoded();
		if (key_byte == null) {
			throw new InvalidKeyException2("키가 null입니다.");
		}
		if (key_byte.length != KEY_SIZE) {
			throw new InvalidKeyException2("키의 길이가 적합하지 않습니다.");
		}
		
		int words[] = new int[2];
        // Packs the key little-endian: byte 0 becomes the low bits of words[0] and byte 7 the high
        // bits of words[1]. The top bytes skip & 0xff because << 24 pushes the sign-extension bits
        // out of the int.
        words[0] = key_byte[0] & 0xff | (key_byte[1] & 0xff) << 8 | (key_byte[2] & 0xff) << 16 | (key_byte[3] & 0xff) << 24;
        words[1] = key_byte[4] & 0xff | (key_byte[5] & 0xff) << 8 | (key_byte[6] & 0xff) << 16 | key_byte[7] << 24;
        int c = words[0];
        int d = words[1];
        int t = ((d >>> 4) ^ c) & 252645135;
        c ^= t;
        d ^= t << 4;
        t = (c << 18 ^ c) & 0xcccc0000;
        c ^= t ^ t >>> 18;
        t = (d << 18 ^ d) & 0xcccc0000;
        d ^= t ^ t >>> 18;
        t = ((d >>> 1) ^ c) & 1431655765;
        c ^= t;
        d ^= t << 1;
        t = ((c >>> 8) ^ d) & 16711935;
        d ^= t;
        c ^= t << 8;
        t = ((d >>> 1) ^ c) & 1431655765;
        c ^= t;
        d ^= t << 1;
        // Swaps bytes 0 and 2 of d and drops its top byte, moves the top four bits of c into bits
        // 24-27 of d, then cuts c to 28 bits, leaving two 28-bit halves.
        t = (d & 16711680) >>> 16 | (d & 255) << 16 | d & 65280;
        d = t | (c & -268435456) >>> 4;
        c &= 268435455;
        for (int round = 0; round < ROUNDS; round++)
        {
            // Bit round of 32508 picks the rotation. The bit is clear for rounds 0, 1, 8 and 15,
            // which rotate each 28-bit half right by 1, and set for the other twelve, which rotate
            // by 2; e.g. round 2 reads bit 2, which is 1.
            if ((32508 >> round & 1) == 1)
            {
                c = (c << 26 | c >>> 2) & 268435455;
                d = (d << 26 | d >>> 2) & 268435455;
            }
            else
            {
                c = (c << 27 | c >>> 1) & 268435455;
                d = (d << 27 | d >>> 1) & 268435455;
            }
            // Each lookup gathers scattered bits of c into a 6-bit index inside one SBOX block
            // (0x00-0xc0); d uses blocks 0x100-0x1c0. ORing four results collects the subkey bits
            // from that half.
            int c0 = SBOX[c & 63];
            int c1 = SBOX[0x40 | (c >>> 6) & 3 | (c >>> 7) & 60];
            int c2 = SBOX[0x80 | (c >>> 13) & 15 | (c >>> 14) & 48];
            int c3 = SBOX[0xc0 | ((c >>> 22) & 56) | ((c >>> 21) & 6) | ((c >>> 20) & 1)];
            int cPart = c0 | c1 | c2 | c3;
            int d0 = SBOX[d & 63 | 256];
            int d1 = SBOX[0x140 | (d >>> 7) & 3 | (d >>> 8) & 60];
            int d2 = SBOX[0x180 | (d >>> 15) & 63];
            int d3 = SBOX[d >>> 21 & 15 | (d >>> 22) & 48 | 448];
            int dPart = d0 | d1 | d2 | d3;
            // The even word holds the low 16 bits of both parts, and the odd word the high 16 bits
            // rotated left by 4. The round functions rotate the odd word right by 4 before
            // indexing SP_TABLE.
            subkeys[round * 2] = dPart << 16 | cPart & 65535;
            int mixed = cPart >>> 16 | dPart & -65536;
            subkeys[round * 2 + 1] = mixed >>> 28 | mixed << 4;
        }

    }
    
    /**
     * Reads 8 bytes at ibuffer[ioffset] and writes 8 at obuffer[ooffset]. All input is read into
     * block before any output is written, so the same array and offset may be passed.
     */
    private void cryptBlock(byte ibuffer[], int ioffset, byte obuffer[], int ooffset)
    {
        int[] block = new int[ 2 ];
        
        block[0] = ibuffer[ioffset] & 0xff
                | (ibuffer[ioffset + 1] & 0xff) << 8
                | (ibuffer[ioffset + 2] & 0xff) << 16
                | ibuffer[ioffset + 3] << 24;
        block[1] = ibuffer[ioffset + 4] & 0xff
                | (ibuffer[ioffset + 5] & 0xff) << 8
                | (ibuffer[ioffset + 6] & 0xff) << 16
                | ibuffer[ioffset + 7] << 24;

        // Keeps the input words because, in mode 2 decryption, the incoming ciphertext becomes the
        // next chainBlock.
        int t0 = block[0];
        int t1 = block[1];
       
        // Mode 2 encryption XORs the plaintext with the feedback before the rounds.
        if (mode == RawCipher.DECRYPT_MODE && encrypting)
        	{
        		block[0] = block[0] ^ chainBlock[0];
        		block[1] = block[1] ^ chainBlock[1];
        	}
        
        finalPermute(block);
         
        if( encrypting )
        {
            encryptRounds(block);
        } 
        else 
        {
        	decryptRounds(block);
        }
        
        initialPermute(block);
        
        if( mode == RawCipher.DECRYPT_MODE )
        {
            if( encrypting )
            {
                chainBlock[ 0 ] = block[ 0 ];
                chainBlock[ 1 ] = block[ 1 ];
            } 
            else 
            {
            	// Mode 2 decryption XORs the round output with the previous feedback to recover
            	// the plaintext.
            	block[0] = block[0] ^ chainBlock[0];
            	block[1] = block[1] ^ chainBlock[1];
            	chainBlock[ 0 ] = t0;
                chainBlock[ 1 ] = t1;
            }
        }

        t0 = block[0];
        t1 = block[1];
        
        obuffer[ooffset    ] = (byte)(t0);
        obuffer[ooffset + 1] = (byte)(t0 >> 8);
        obuffer[ooffset + 2] = (byte)(t0 >> 16);
        obuffer[ooffset + 3] = (byte)(t0 >> 24);
        obuffer[ooffset + 4] = (byte)(t1);
        obuffer[ooffset + 5] = (byte)(t1 >> 8);
        obuffer[ooffset + 6] = (byte)(t1 >> 16);
        obuffer[ooffset + 7] = (byte)(t1 >> 24);
	}


	@Override
	public void init(int opmode, Key2 key, AlgorithmParameterSpec params,
			SecureRandom secureRandom) throws InvalidAlgorithmParameterException2, InvalidKeyException2 {

		// The key must be RAW and exactly 8 bytes; setKey checks the length again.
		if (!key.getFormat().equals("RAW") || key.getEncoded().length != 8) {
			throw new InvalidKeyException2("키 포맷은 \"RAW\"이며, 8 바이트가 되어야 합니다.");
		}

		// An IV given in params is loaded even before CBC (mode 2) is set.
		if(mode == RawCipher.DECRYPT_MODE || params != null){
			// With no params, prepareIv creates a random 8-byte IV when opmode is ENCRYPT_MODE and
			// throws otherwise. A longer IV in params is cut to 8 bytes; a shorter one is
			// rejected.
			iv = prepareIv(opmode, params, secureRandom, BLOCK_SIZE);
			ByteArrayUtil.bytesToInts(iv, 0, chainBlock, 0, BLOCK_SIZE/4);
		}else{
			iv = null;
		}

		// Runs last, so a rejected IV leaves the earlier subkeys and direction unchanged.
		setKey(key, opmode);
	}

	/**
	 * Processes exactly one 8-byte block; length is not read, so callers pass one block per call.
	 */
	@Override
	public void update(byte[] ibuffer, int ioffset, int length,
			byte[] obuffer, int ooffset) {
		cryptBlock(ibuffer, ioffset, obuffer, ooffset);
	}

	
	/**
	 * 현재 암호화 엔진이 어떤 모드 인가를 설정한다.
	 * 
	 * @param cipherMode {@link #ENCRYPT_MODE} 혹은 {@link #DECRYPT_MODE}
	 * 
	 * @param feedbackSize 사용안함.
	 * @return 입력된 cipherMode의 내용으로 모드 변경이 성공했으면 true, 모드 변경이 실패하였으면 false를 반환한다.
	 */
	@Override
	public boolean setMode(int cipherMode, int feedbackSize) {
		// Value 2 turns on chaining in cryptBlock. Any other value that is accepted, or NO_MODE
		// after a rejected value, processes each block on its own.
		if (cipherMode == ENCRYPT_MODE || cipherMode == DECRYPT_MODE) {
			this.mode = cipherMode;
			return true;
		}else {
			this.mode = NO_MODE;
			return false;
		}
	
	}
	
	@Override
	public byte[] getIv(){
		return iv;
	}

	@Override
	public int getBlockSize() {
		return BLOCK_SIZE;
	}
	
	/**
	 * Destructor
	 */
	@Override
	protected void finalize() {
		// Wipes subkeys when the object is finalized.
		clearKeys();
	}

	@Override
	public String getAlgorithm() {
		// Mode 2 is the chained form, so it is reported as CBC.
		if( mode == DECRYPT_MODE )
        {
            return "DES CBC 모드";
        } else
        {
            return "DES";
        }
	}

	/**
	 * Same single-block path as update; length is likewise not read.
	 */
	@Override
	public void crypt(byte[] ibuffer, int ioffset, int length,
			byte[] obuffer, int ooffset) {
		cryptBlock(ibuffer, ioffset, obuffer, ooffset);		
	}

	/**
	 * Zeroes and drops subkeys. setKey writes into that array rather than allocating one, so after
	 * this call the instance cannot be initialised or used again.
	 */
	public void clearKeys() {
		ArrayZeroizer.zeroize(subkeys);
		subkeys = null;
	}
	

	/**
	 * Applies the 16 rounds with subkeys read from index 31 down to 0, so round pairs run in
	 * reverse order. Each loop pass does two rounds: one updates r from l, the next updates l from
	 * r. Both halves are rotated left by 1 on entry and right by 1 on exit.
	 */
	void decryptRounds(int[] block)
    {
        int left = block[0];
        int right = block[1];
        int r = right >>> 31 | right << 1;
        int l = left >>> 31 | left << 1;
        int n = 31;

        while(n > 0)
        {
            int k0 = subkeys[n--] ^ l;
            int k1 = subkeys[n--] ^ l;
            // k0 is the odd-index word here, so it is the one rotated right by 4 to undo setKey's
            // left rotation.
            int rot = k0 << 28 | k0 >>> 4;
            // Each of the eight lookups takes a 6-bit field at a byte boundary. The rotated word
            // feeds blocks 64, 192, 320 and 448, the other word blocks 0, 128, 256 and 384, and
            // the OR of all eight is the round output.
            int f = SP_TABLE[64 + (rot & 63)] | SP_TABLE[0xc0 + (rot >>> 8 & 63)] | SP_TABLE[320 + (rot >>> 16 & 63)];
            f |= SP_TABLE[448 + (rot >>> 24 & 63)];
            f |= SP_TABLE[k1 & 63];
            f |= SP_TABLE[128 + (k1 >>> 8 & 63)];
            f |= SP_TABLE[256 + (k1 >>> 16 & 63)];
            r ^= f | SP_TABLE[384 + (k1 >>> 24 & 63)];
            k0 = subkeys[n--] ^ r;
            k1 = subkeys[n--] ^ r;
            rot = k0 >>> 4 | k0 << 28;
            f = SP_TABLE[64 + (rot & 63)] | SP_TABLE[0xc0 + (rot >>> 8 & 63)] | SP_TABLE[320 + (rot >>> 16 & 63)];
            f |= SP_TABLE[448 + (rot >>> 24 & 63)];
            f |= SP_TABLE[k1 & 63];
            f |= SP_TABLE[128 + (k1 >>> 8 & 63)];
            f |= SP_TABLE[256 + (k1 >>> 16 & 63)];
            l ^= f | SP_TABLE[384 + (k1 >>> 24 & 63)];
        }

        block[0] = l << 31 | l >>> 1;
        block[1] = r >>> 1 | r << 31;
    }
	
    /**
     * Same two-rounds-per-pass structure as decryptRounds, with subkeys read from 0 up to 31
     * across eight passes.
     */
    void encryptRounds(int[] block)
    {
        int left = block[0];
        int right = block[1];
        int r = right >>> 31 | right << 1;
        int l = left >>> 31 | left << 1;
        int n = 0;

        while(n < 32)
        {
            int k0 = subkeys[n++] ^ l;
            int k1 = subkeys[n++] ^ l;
            // k1 is the odd-index word here, hence the right rotation by 4.
            int rot = k1 << 28 | k1 >>> 4;
            int f = SP_TABLE[64 + (rot & 63)] | SP_TABLE[0xc0 + (rot >>> 8 & 63)] | SP_TABLE[320 + (rot >>> 16 & 63)];
            f |= SP_TABLE[448 + (rot >>> 24 & 63)];
            f |= SP_TABLE[k0 & 63];
            f |= SP_TABLE[128 + (k0 >>> 8 & 63)];
            f |= SP_TABLE[256 + (k0 >>> 16 & 63)];
            r ^= f | SP_TABLE[384 + (k0 >>> 24 & 63)];
            k0 = subkeys[n++] ^ r;
            k1 = subkeys[n++] ^ r;
            rot = k1 << 28 | k1 >>> 4;
            f = SP_TABLE[64 + (rot & 63)] | SP_TABLE[0xc0 + (rot >>> 8 & 63)] | SP_TABLE[320 + (rot >>> 16 & 63)];
            f |= SP_TABLE[448 + (rot >>> 24 & 63)];
            f |= SP_TABLE[k0 & 63];
            f |= SP_TABLE[128 + (k0 >>> 8 & 63)];
            f |= SP_TABLE[256 + (k0 >>> 16 & 63)];
            l ^= f | SP_TABLE[384 + (k0 >>> 24 & 63)];
        }

        block[0] = l << 31 | l >>> 1;
        block[1] = r >>> 1 | r << 31;
    }
}
