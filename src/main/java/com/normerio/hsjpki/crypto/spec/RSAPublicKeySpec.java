package com.normerio.hsjpki.crypto.spec;

import java.math.BigInteger;

/**
 * RSA 공개키의 스펙
 */
public class RSAPublicKeySpec implements KeySpec {

	private BigInteger modulus;
	private BigInteger publicExponent;

	/**
	 * RSA 모듈러스(modulus) 및 공개지수(public exponent)를 사용하여 클래스 인스턴스 객체를 생성한다.
	 *
	 * @param modulus RSA 모듈러스
	 * @param publicExponent RSA 공개지수
	 */
	public RSAPublicKeySpec(BigInteger modulus, BigInteger publicExponent) {
		// Stored as given. RSAPublicKey(RSAPublicKeySpec) reads exactly these two values.
		this.modulus = modulus;
		this.publicExponent = publicExponent;
	}

	/**
	 * 모듈러스(modulus) N 값을 읽어들인다.
	 *
	 * @return 모듈러스 값
	 */
	public BigInteger getModulus() {
		return modulus;
	}

	/**
	 * 공개지수(public exponent) 값을 읽어들인다.
	 *
	 * @return 공개지수 값
	 */
	public BigInteger getPublicExponent() {
		return publicExponent;
	}
}
