package com.normerio.hsjpki.crypto.spec;

import java.math.BigInteger;

/**
 * KCDSA전자서명 알고리즘 공개키스펙
 */
public class KCDSAPublicKeySpec implements java.security.spec.KeySpec {

	private BigInteger prime;
	private BigInteger subprime;
	private BigInteger publicValue;
	private BigInteger generator;

	/*
	 * KCDSA공개키의 스펙을 생성한다.
	 *
	 * @param p 정수 p
	 * @param q 정수 q
	 * @param y 공개키값
	 * @param g 생성원(generator)
	 */
	public KCDSAPublicKeySpec(BigInteger p, BigInteger q, BigInteger y, BigInteger g) {
		// The argument order is p, q, y, g: the generator comes last, after the public value.
		this.prime = p;
		this.subprime = q;
		// No check is made that y fits the group.
		this.publicValue = y;
		this.generator = g;
	}

	/**
	 * KCDSA공개키값 y값을 반환한다.
	 *
	 * @return y
	 */
	public BigInteger getPublicValue() {
		return this.publicValue;
	}

	/**
	 * KCDSA 알고리즘의 소수(prime number) p값을 반환한다.
	 *
	 * @return p
	 */
	public BigInteger getPrime() {
		return this.prime;
	}

	/**
	 * KCDSA 알고리즘의 생성원(generator)값을 반환한다.
	 *
	 * @return 생성원 값
	 */
	public BigInteger getGenerator() {
		return this.generator;
	}

	/**
	 * KCDSA 알고리즘의 부분소수(subprime number) q값을 반환한다.
	 *
	 * @return q
	 */
	public BigInteger getSubprime() {
		return this.subprime;
	}
}
