/*
 * Holds a salt, an iteration count and an IV; both arrays are stored and returned by reference,
 * with no length or range checks.
 */
package com.normerio.hsjpki.crypto.spec;

public class PBES2ParamSpec implements AlgorithmParameterSpec {

	private byte[] salt;
	private int iterationCount;
	private byte[] iv;

	public PBES2ParamSpec(byte[] salt, int iterationCount, byte[] iv) {
		this.salt = salt;
		this.iterationCount = iterationCount;
		this.iv = iv;
	}

	public int getIterationCount() {
		return iterationCount;
	}

	public byte[] getSalt() {
		return salt;
	}

	public byte[] getIv() {
		return iv;
	}
}
