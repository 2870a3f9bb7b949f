package com.normerio.hsjpki.crypto.spec;

import java.math.BigInteger;

/**
 * 중국인의 나머지 정리(CRT: Chinese Remainder Theorem) 기반 RSA 개인키의 스펙
 */
public class RSAPrivateCrtKeySpec extends RSAPrivateKeySpec {

	private BigInteger publicExponent;
	private BigInteger primeP;
	private BigInteger primeQ;
	private BigInteger primeExponentP;
	private BigInteger primeExponentQ;
	private BigInteger crtCoefficient;

	/**
	 * RSA 모듈러스(modulus), 공개지수(public exponent) 및 개인지수(private exponent)와 CRT관련 값을 사용하여 클래스 인스턴스 객체를 생성한다.
	 *
	 * @param modulus RSA 모듈러스(modulus)
	 * @param publicExponent RSA 공개지수
	 * @param privateExponent RSA 개인지수
	 * @param primeP RSA 소수(prime number) p
	 * @param primeQ RSA 소수(prime number) q
	 * @param primeExponentP 소수 p에 대한 지수 값
	 * @param primeExponentQ 소수 q에 대한 지수 값
	 * @param crtCoefficient CRT계수(coefficient) 값
	 */
	public RSAPrivateCrtKeySpec(BigInteger modulus, BigInteger publicExponent,
								BigInteger privateExponent, BigInteger primeP,
								BigInteger primeQ, BigInteger primeExponentP,
								BigInteger primeExponentQ, BigInteger crtCoefficient) {
		// The modulus and private exponent live in the base class and are read through its
		// getters.
		super(modulus, privateExponent);
		// All values are stored as given; none is checked against the modulus or the others.
		this.publicExponent = publicExponent;
		this.primeP = primeP;
		this.primeQ = primeQ;
		// In the usual PKCS#1 layout, dP = d mod (p-1), dQ = d mod (q-1) and coefficient = q^-1
		// mod p. For example, p 61, q 53 and d 2753 give dP 53, dQ 49 and coefficient 38.
		this.primeExponentP = primeExponentP;
		this.primeExponentQ = primeExponentQ;
		this.crtCoefficient = crtCoefficient;
	}

	/**
	 * primeExponentP값을 읽어들인다.
	 *
	 * @return primeExponentP
	 */
	public BigInteger getPrimeExponentP() {
		return primeExponentP;
	}

	/**
	 * CRT계수(coefficient) 값을 읽어들인다.
	 *
	 * @return CRT계수 값
	 */
	public BigInteger getCrtCoefficient() {
		return crtCoefficient;
	}

	/**
	 * RSA 소수(prime number) Q값을 읽어들인다.
	 *
	 * @return Q 소수(prime number)값
	 */
	public BigInteger getPrimeQ() {
		return primeQ;
	}

	/**
	 * RSA 소수(prime number) P값을 읽어들인다.
	 *
	 * @return p
	 */
	public BigInteger getPrimeP() {
		return primeP;
	}

	/**
	 * 공개지수(public exponent)를 읽어들인다.
	 *
	 * @return 공개지수(public exponent)값
	 */
	public BigInteger getPublicExponent() {
		return publicExponent;
	}

	/**
	 * primeExponentQ 를 읽어들인다.
	 *
	 * @return primeExponentQ
	 */
	public BigInteger getPrimeExponentQ() {
		return primeExponentQ;
	}
}
