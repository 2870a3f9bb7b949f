package com.normerio.hsjpki.crypto.spec;

import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.SecretKey;

/**
 * 대칭키 알고리즘과 키 값을 가지고 있는 클래스
 * @see	   SecretKey, KeySpec
 */
public class SecretKeySpec implements KeySpec, SecretKey {

	private final byte[] key;
	private final String algorithm;

	/**
	 * 입력 배열에서 SecretKeySpec객체를 생성한다.
	 */
	public SecretKeySpec(byte[] key, int offset, int length, String algorithm) {
		// Copies length bytes from offset; the algorithm name is not checked.
		this.key = new byte[length];
		System.arraycopy(key, offset, this.key, 0, length);
		this.algorithm = algorithm;
	}

	/**
	 * 바이트를 이용해서 SecretKeySpec객체를 생성한다.
	 */
	public SecretKeySpec(byte[] key, String algorithm) {
		this.key = key.clone();
		this.algorithm = algorithm;
	}

	private static boolean arraysEqual(byte[] b1, byte[] b2) {
		// Lengths are compared first, so arrays of different sizes never reach the byte loop.
		if (b1.length != b2.length) {
			return false;
		}
		for (int i = 0; i < b1.length; i++) {
			if (b1[i] != b2[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 대칭키 알고리즘명을 획득한다.
	 * @return 대칭키 알고리즘명
	 */
	@Override
	public String getAlgorithm() {
		return algorithm;
	}
	
	/**
     * 지정된 객체를 이 객체와 비교한다.
     * 
     * @param obj 비교할 객체
     * @return obj가 this객체와 같으면 true, 아니면 false를 반환한다.
	 */
	@Override
	public boolean equals(Object obj) {
		if (! (obj instanceof SecretKey)) {
			return false;
		}
		Key2 key = (SecretKey)obj;
		// Any SecretKey with the same algorithm name (case-sensitive) and the same bytes counts as
		// equal.
		if (!key.getAlgorithm().equals(algorithm)) {
			return false;
		}
		return arraysEqual(key.getEncoded(), this.key);
	}

	/**
	 * 키 데이터를 획득한다. 키데이터는 DER인코딩을 거치지 않은 순수한 키값이다.
	 * @return 키 데이터
	 */
	@Override
	public byte[] getEncoded() {
		// Returns the stored array itself, not a copy.
		return key;
	}
	
	/**
     * 이 객체의 해시값을 추출한다.
     * 
     * @return 이 객체의 해시값
	 */
	@Override
	public int hashCode() {
		int hashCode = 0;
		for (int i = 0; i < key.length; i++) {
			// Uses signed bytes weighted by index, so byte 0 never contributes. For example,
			// {5,-1,2} gives 0 - 1 + 4 = 3.
			hashCode += key[i] * i;
		}
		return algorithm.hashCode() ^ hashCode;
	}
	
	/**
     * 키 포멧을 획득한다.
     * 
     * @return 키 포멧
	 */
	@Override
	public String getFormat() {
		return "RAW";
	}
}
