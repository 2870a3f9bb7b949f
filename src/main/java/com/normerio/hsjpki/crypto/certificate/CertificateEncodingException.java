/*
 * Certificate error subtype with an optional message, declared by getTBSCertificate.
 */
package com.normerio.hsjpki.crypto.certificate;

public class CertificateEncodingException extends CertificateException2 {

	public CertificateEncodingException() {
		super();
	}
	
	public CertificateEncodingException(String message) {
		super(message);
	}
	
}
