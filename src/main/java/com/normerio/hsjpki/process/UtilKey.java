package com.normerio.hsjpki.process;

import com.normerio.hsjpki.common.util.Initializer;

/**
 * Key helper of the process layer. Its callers only create it (pki.crypto.SeedCipher): creating
 * it prepares the library (the "hsjpki" provider), as SeedSession does.
 */
public class UtilKey {

	public UtilKey() {
		Initializer.initialize();
	}
}
