package com.normerio.hsjpki.crypto.spec;

import java.math.BigInteger;

/**
 * RSA개인키의 스펙
 */
public class RSAPrivateKeySpec implements KeySpec {

	private BigInteger modulus;
	private BigInteger privateExponent;

	/**
	 * RSA 모듈러스(modulus) 및 개인지수(private exponent)를 사용하여 클래스 인스턴스 객체를 생성한다.
	 *
	 * @param modulus RSA 모듈러스
	 * @param privateExponent RSA 개인지수
	 */
	public RSAPrivateKeySpec(BigInteger modulus, BigInteger privateExponent) {
		// Stored as given, with no range or null checks.
		this.modulus = modulus;
		this.privateExponent = privateExponent;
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
	 * 개인지수(private exponent) 값을 읽어들인다.
	 *
	 * @return 개인지수 값
	 */
	public BigInteger getPrivateExponent() {
		return privateExponent;
	}
}
