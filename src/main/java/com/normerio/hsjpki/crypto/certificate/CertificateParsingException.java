package com.normerio.hsjpki.crypto.certificate;

/**
 * A CertificateException2 subclass, so it is caught wherever the base type is caught.
 */
public class CertificateParsingException extends CertificateException2 {

	public CertificateParsingException() {
		super();
	}
	
	public CertificateParsingException(String message) {
		super(message);
	}
	
}
