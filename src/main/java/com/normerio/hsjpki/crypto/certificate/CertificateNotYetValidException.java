package com.normerio.hsjpki.crypto.certificate;

/**
 * Declared by X509Certificate2.checkValidity for a certificate whose validity has not begun.
 */
public class CertificateNotYetValidException extends CertificateException2 {

	public CertificateNotYetValidException() {
		super();
	}
	
	public CertificateNotYetValidException(String message) {
		super(message);
	}

}
