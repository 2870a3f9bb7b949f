package com.normerio.hsjpki.process;

import java.util.Hashtable;

/**
 * The server's session key sets by client id (E2ECryptoProcess): each an UtilPlainText of
 * time, key, IV and client id.
 */
public final class KeySetCache {

	public static Hashtable keySets = new Hashtable();

	/** items a usable key set holds */
	public static int minItemCount = 4;

	private KeySetCache() {
	}
}
