/*
 * Carries an 8-byte IV together with two caller byte arrays that are kept as given.
 */
package com.normerio.hsjpki.crypto.spec;

public class DESParameterSpec implements AlgorithmParameterSpec {

	private byte[] iv;
	private byte[] firstBytes;
	private byte[] secondBytes;

	public DESParameterSpec(byte[] first, byte[] second, byte[] iv) {
		firstBytes = first;
		secondBytes = second;
		this.iv = new byte[8];
		// Exactly 8 bytes are copied from offset 0, so an iv shorter than 8 raises an index
		// exception.
		System.arraycopy(iv, 0, this.iv, 0, 8);
	}

	public DESParameterSpec(byte[] first, byte[] second, byte[] iv, int offset) {
		firstBytes = first;
		secondBytes = second;
		this.iv = new byte[8];
		System.arraycopy(iv, offset, this.iv, 0, 8);
	}

	/**
	 * Returns a fresh copy, so callers cannot alter the stored IV.
	 */
	public byte[] getIv() {
		return iv == null ? null : iv.clone();
	}

	public byte[] getFirst() {
		return firstBytes;
	}

	public byte[] getSecond() {
		return secondBytes;
	}
}
