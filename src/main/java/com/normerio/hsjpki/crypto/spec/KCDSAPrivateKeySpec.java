package com.normerio.hsjpki.crypto.spec;

import java.math.BigInteger;

/**
 * KCDSA전자서명 알고리즘 개인키스펙
 */
public class KCDSAPrivateKeySpec implements java.security.spec.KeySpec {
	private BigInteger prime;
	private BigInteger subprime;
	private BigInteger privateValue;
	private BigInteger generator;

	/*
	 * KCDSA개인키의 스펙을 생성한다.
	 *
	 * @param p 정수 p
	 * @param q 정수 q
	 * @param x 개인키값
	 * @param g 생성원(generator)
	 */
	public KCDSAPrivateKeySpec(BigInteger p, BigInteger q, BigInteger x, BigInteger g) {
		// The argument order is p, q, x, g: the generator comes last, after the private value.
		this.prime = p;
		this.subprime = q;
		// No check is made that x fits the group.
		this.privateValue = x;
		this.generator = g;
	}

	/**
	 * KCDSA개인키값을 반환한다.
	 *
	 * @return 개인키값
	 */
	public BigInteger getPrivateValue() {
		return this.privateValue;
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
	 * KCDSA 알고리즘의 소수(prime number) p값을 반환한다.
	 *
	 * @return p
	 */
	public BigInteger getPrime() {
		return this.prime;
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
