/*
 * Root of the certificate errors here, built on GeneralCryptoException; each constructor only
 * forwards an optional message.
 */
package com.normerio.hsjpki.crypto.certificate;

import com.normerio.hsjpki.crypto.GeneralCryptoException;

public class CertificateException2 extends GeneralCryptoException {

	public CertificateException2() {
		super();
	}
	
	public CertificateException2(String message) {
		super(message);
	}
	
}
