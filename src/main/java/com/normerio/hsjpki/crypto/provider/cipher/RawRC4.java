/*
 * Runs the RC4 stream cipher on raw key bytes. init seeds a 256-entry permutation through
 * keySchedule, and crypt draws one keystream byte per input byte from the shared state, i and j.
 * Successive calls continue one keystream, and since encrypting and decrypting are the same XOR,
 * opmode is not read.
 */
package com.normerio.hsjpki.crypto.provider.cipher;

import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.security.SecureRandom;

final class RawRC4 extends RawCipher {

	private  int state[] = new int[256];
	private int i;
	private int j;
	
	public RawRC4() {

	}
	
	/**
	 * Resets i and j, fills state with 0..255, then swaps each entry with one picked by a running
	 * sum of state values and key bytes, cycling through the key; an empty key throws
	 * ArithmeticException from n % 0.
	 */
	private void keySchedule(byte key[]){
		j = 0;
		i = 0;
		int keyLength = key.length;
		
		for(int k=0; k<256; k++){
			state[k] = k;
		}
		
		int l = 0;
		for(int n= 0; n<256; n++){
			l = (l + state[n] + (key[n % keyLength] & 255))&255;
			int tmp = state[n];
			state[n] = state[l];
			state[l] = tmp;
		}
	}


	@Override
	public void init(int opmode, Key2 key, AlgorithmParameterSpec params,
			SecureRandom secureRandom) throws InvalidKeyException2 {
		if (!key.getFormat().equals("RAW")) {
			throw new InvalidKeyException2("키 포맷은 \"RAW\"가 되어야 합니다.");
		}
		
		keySchedule(key.getEncoded());
	}

	@Override
	public void update(byte[] ibuffer, int ioffset, int length,
			byte[] obuffer, int ooffset) {
		crypt(ibuffer, ioffset, length, obuffer, ooffset);
	}
	
	@Override
	public byte[] getIv(){
		return null;
	}

	@Override
	public int getBlockSize() {
		return 1;
	}
	
	@Override
	public String getAlgorithm() {
		return "RC4";
	}

	@Override
	public void crypt(byte[] ibuffer, int ioffset, int length,
			byte[] obuffer, int ooffset) {
		// Each byte steps i, swaps state[i] and state[j], and XORs the input with state at their
		// sum mod 256. Each input byte is read before its output byte is written, so the buffers
		// may be the same.
		for(int k=0; k<length; k++){
			i = (i+1)&255;
			j = (j+state[i])&255;
			int l = state[i];
			state[i] = state[j];
			state[j] = l;
			int t = (state[i] + state[j])&255;
			obuffer[ooffset++] = (byte)(ibuffer[ioffset++] ^ state[t]);
		}
		
	}
}
