package com.normerio.hsjpki.crypto.spec;

import com.normerio.hsjpki.crypto.keys.KCDSAParams;

import java.math.BigInteger;

/**
 * KCDSA전자서명 알고리즘 파라미터(정수 P, Q, G)
 */
public class KCDSAParameterSpec implements KCDSAParams, java.security.spec.AlgorithmParameterSpec {

	/**
	 * Package-visible and stored as given; p, q and g are not checked against each other.
	 */
	BigInteger prime;
	BigInteger subprime;
	BigInteger generator;

	/**
	 * KCDSA전자서명 알고리즘 p, q, g파라미터를 이용하여 인스턴스 객체를 생성한다.
	 *
	 * @param p 소수(prime number)
	 * @param q 부분 소수(subprime number)
	 * @param g 생성원(generator)
	 */
	public KCDSAParameterSpec(BigInteger p, BigInteger q, BigInteger g) {
		// The constructor takes arguments in the order p, q, g.
		prime = p;
		subprime = q;
		generator = g;
	}

	/**
	 * KCDSA전자서명 알고리즘 부분소수(subprime number) q값을 획득한다.
	 *
	 * @return q
	 */
	@Override
	public BigInteger getSubprime() {
		return subprime;
	}

	/**
	 * KCDSA전자서명 알고리즘 생성원(generator) g값을 획득한다.
	 *
	 * @return g
	 */
	@Override
	public BigInteger getGenerator() {
		return generator;
	}

	/**
	 * KCDSA전자서명 알고리즘 소수(prime number) p값을 획득한다.
	 *
	 * @return p
	 */
	@Override
	public BigInteger getPrime() {
		return prime;
	}
}
