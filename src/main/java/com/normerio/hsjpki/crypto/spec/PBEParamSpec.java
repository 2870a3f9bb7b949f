/*
 * Holds a salt and an iteration count; the salt array is stored and returned as given, and the
 * count is not checked.
 */
package com.normerio.hsjpki.crypto.spec;

public class PBEParamSpec implements AlgorithmParameterSpec {

	private byte[] salt;
	private int iterationCount;

	public PBEParamSpec(byte[] salt, int iterationCount) {
		this.salt = salt;
		this.iterationCount = iterationCount;
	}

	public int getIterationCount() {
		return iterationCount;
	}

	public byte[] getSalt() {
		return salt;
	}
}
