/*
 * Base for key specs that hand out already encoded key bytes and name their format.
 */
package com.normerio.hsjpki.crypto.spec;

public abstract class EncodedKeySpec implements KeySpec {

	public abstract byte[] getEncoded();

	public abstract String getFormat();
}
