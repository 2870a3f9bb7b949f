/*
 * Holds an array of X.509 certificates, either set directly or read from an ASN.1 structure whose
 * top-level components are each one certificate.
 */
package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.crypto.certificate.CertificateException2;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;

import java.io.IOException;
import java.io.InputStream;

/**
 * Simple certificate list 
 *
 */ 
public class SimpleCertList {
	private X509Certificate[] certificates;

	/** constructor: initializes with subsequent call to setCertificates() */
	public SimpleCertList() {}
	
	/** constructor: initializes with given input stream */
	public SimpleCertList(InputStream port) 
		throws CertificateException2, IOException 
	{
		try {
			ASN1Info asnI = new ASN1Info(port);
			// The array is sized to the number of top-level components, and each component is
			// re-encoded and parsed on its own, so a component that is not a certificate fails the
			// whole list.
			int count = asnI.countComponents();
			certificates = new X509Certificate[count];
			
			for (int i=0; i<count; i++) {
				ASN1Info item = new ASN1Info(asnI.getComponentAt(i));
				certificates[i] = new X509Certificate(item.getEncoded());
			}
		} catch (ASN1Exception e) {
			throw new CertificateException2(e.toString());
		}			
	}
	
	public void setCertificates(X509Certificate[] certificates) {
		// The caller's array is stored as given.
		this.certificates = certificates;
	}

	public X509Certificate[] getCertificates() {
		return certificates;
	}

}
