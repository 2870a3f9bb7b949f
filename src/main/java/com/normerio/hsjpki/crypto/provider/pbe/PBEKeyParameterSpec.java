package com.normerio.hsjpki.crypto.provider.pbe;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

/**
 * 패스왈드 기반 암호화를 위한 AlgorithmParameterSpec
 * 구현 클래스
 */
public class PBEKeyParameterSpec implements AlgorithmParameterSpec {

	/**
	 * 비밀번호
	 */
	private byte[] salt;
	/**
	 * salt holds the password and salt2 holds the salt, as getPassword and getSalt show.
	 */
	private byte[] salt2;
	private int keyLength;
	private int iterationCount;
	
	/**
	 * PBEKeyParameterSpec의 생성자 비밀번호, 첨가문, 반복횟수와 키 길이를 설정한다.
	 * 
	 * @param salt 비밀번호
	 * @param salt2 첨가문
	 * @param iterationCount 반복횟수
	 * @param keyLength 키 길이
	 */
	public PBEKeyParameterSpec(byte[] salt, byte[] salt2, int iterationCount, int keyLength) {
		// Both inputs are cloned, and a null array throws NullPointerException. The getters return
		// these copies directly.
		this.salt = salt.clone();
		this.salt2 = salt2.clone();
		this.iterationCount = iterationCount;
		this.keyLength = keyLength;
	}

	/**
	 * 첨가문을 반환한다.
	 * 
	 * @return 첨가문
	 */
	public final byte[] getSalt() {
		return salt2;
	}
	
	/**
	 * 비밀번호을 반환한다.
	 * 
	 * @return 비밀번호
	 */
	public final byte[] getPassword() {
		return salt;
	}

	/**
	 * 키 길이를 반환한다.
	 * 
	 * @return 키 길이
	 */
	public final int getKeyLength() {
		return keyLength;
	}
	
	/**
	 * 패스왈드 기반 유도키 생성 과정을 반복하는 횟수를 반환한다.
	 * 
	 * @return 반복 회수
	 */
	public final int getIterationCount() {
		return iterationCount;
	}
}
