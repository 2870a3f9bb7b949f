package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.crypto.certificate.X509Certificate2;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Provides chain verifying method using the most basic verifying method. <BR>
 * 
 * This class needs to be initialized by certificate 
 * that needs to be trusted... 
 * 
 * 신뢰된 인증서가 끝까지 함께 제공되어야만 완전한 검증이 됩니다. 
 *  
 */
public class SimpleChainVerifier extends ChainVerifier implements Serializable
{ 
	private static final long serialVersionUID = 7691801806490800138L;
	/* Consider using Set instead of Hashtable?? */
	/** trusted certificates provided by the user */
	protected Hashtable trustedCertificates = new Hashtable();

	public Enumeration trustedKeys() { return trustedCertificates.keys(); }
		
	/** sets all certificates to be trusted in the certificate chain <BR>
	 *  by the default chain verifier 
	 *  @param certs (self-signed) trusted certificates
	 */
	public void setTrustedCertificates(X509Certificate2[] certs) {
		trustedCertificates.clear();
		
		for (int i=0; i<certs.length; i++) {
			addTrusted(certs[i]);
		}
	}

	/** returns true if given X.509 v3 certificate is trusted by this class 
	 */
	@Override
	public boolean isTrusted(X509Certificate2 cert) {
		return trustedCertificates.get(cert) != null;
	}


	public void addTrusted(X509Certificate2 cert) {
		trustedCertificates.put(cert, cert);
	}

	public X509Certificate2 removeTrusted(
			X509Certificate2 cert) 
	{
		return (X509Certificate2)trustedCertificates.remove(cert);
	}
		
}
