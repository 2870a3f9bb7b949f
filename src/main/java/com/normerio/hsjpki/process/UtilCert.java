package com.normerio.hsjpki.process;

import com.normerio.hsjpki.common.util.Initializer;
import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.pki.x509.X509Certificate;

/**
 * Holds a certificate and encrypts with its public key (RSA, PKCS#1 v1.5). Creating it prepares
 * the library (the "hsjpki" provider).
 */
public class UtilCert {

	private X509Certificate certificate;

	public UtilCert() {
		Initializer.initialize();
	}

	public void parseCertData(byte[] der) throws Exception {
		certificate = new X509Certificate(der);
	}

	public byte[] encryptWithCert(byte[] data) throws Exception {
		if (certificate == null)
			throw new Exception("인증서가 없습니다.");
		Cipher2 cipher = Cipher2.getInstance("RSA/2/PKCS1Padding", ProviderConstants.PROVIDER_NAME);
		cipher.init(1, certificate.getPublicKey());
		return cipher.doFinal(data);
	}
}
