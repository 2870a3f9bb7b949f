package com.normerio.hsjpki.process;

/**
 * Key helper of the process layer. Its callers only create it (pki.crypto.SeedCipher); it holds
 * nothing.
 */
public class UtilKey {

	public UtilKey() {
	}
}
