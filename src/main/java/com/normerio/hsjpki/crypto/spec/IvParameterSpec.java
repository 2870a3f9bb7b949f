package com.normerio.hsjpki.crypto.spec;

/**
 * 암호연산의 초기값(IV: Initial Vector)
 */
public class IvParameterSpec implements AlgorithmParameterSpec {

	private byte[] iv;

	/**
	 * IV값을 사용하여 IvParameterSpec객체를 생성한다.
	 * 
	 */
	public IvParameterSpec(byte[] iv) {
		// A null iv throws here, before any copy.
		this(iv, 0, iv.length);
	}

	/**
	 * IV값을 사용하여 IvParameterSpec객체를 생성한다.
	 * 
	 */
	public IvParameterSpec(byte[] iv, int offset, int len) {
		// Any length, including zero, is accepted; the bytes are copied.
		this.iv = new byte[len];
		System.arraycopy(iv, offset, this.iv, 0, len);
	}

	/**
	 * IV값을 복사하여 반환한다.
	 * 
	 * @return 바이트 배열의 IV값
	 */
	public byte[] getIv() {
		// A copy, so callers cannot change the stored IV.
		return iv.clone();
	}
}
