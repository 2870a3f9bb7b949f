/*
 * Certificate error declared by checkValidity; it carries an optional message and adds no fields.
 */
package com.normerio.hsjpki.crypto.certificate;

public class CertificateExpiredException extends CertificateException2 {

	public CertificateExpiredException() {
		super();
	}
	
	public CertificateExpiredException(String message) {
		super(message);
	}

}
