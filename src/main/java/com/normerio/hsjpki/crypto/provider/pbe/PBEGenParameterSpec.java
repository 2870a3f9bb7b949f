package com.normerio.hsjpki.crypto.provider.pbe;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

/**
 * 패스왈드 기반 암호화를 위한 AlgorithmParameterSpec
 * 구현 클래스
 */
public class PBEGenParameterSpec implements AlgorithmParameterSpec {

	/**
	 * 첨가문(salt)의 길이
	 */
	private int saltLength;

	/**
	 * 반복횟수
	 */
	private int iterationCount;

	/**
	 * PBEGenParameterSpec의 생성자 첨가문의 길이와 반복횟수를 설정한다.
	 * 
	 * @param saltLength 첨가문의 길이
	 * @param iterationCount 반복횟수
	 */
	public PBEGenParameterSpec(int saltLength, int iterationCount) {
		// No range checks are made here. A zero or negative salt length or iteration count is
		// stored as given and passed on unchanged.
		this.saltLength = saltLength;
		this.iterationCount = iterationCount;
	}

	/**
	 * 패스왈드 기반 유도키 생성 과정을 반복하는 횟수를 반환한다.
	 * 
	 * @return 반복 횟수
	 */
	public int getIterationCount() {
		return iterationCount;
	}

	/**
	 * 첨가문의 길이를 반환한다.
	 * 
	 * @return 첨가문의 길이
	 */
	public int getSaltLength() {
		return saltLength;
	}
}
