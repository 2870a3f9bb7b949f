/*
 * Base for revocation lists that fixes a type string at construction and leaves the revocation
 * check to subclasses.
 */
package com.normerio.hsjpki.crypto.certificate;

public abstract class CRL {

	private String type;
	
	protected CRL(String type) {
		this.type = type;
	}
	
	public abstract boolean isRevoked(Certificate2 certificate);
	
	public final String getType() {
		return type;
	}

	
	@Override
	public abstract String toString();
	
}
