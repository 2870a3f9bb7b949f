/*
 * Looks up a certificate engine by type, and optionally by provider name, through InstanceLocator,
 * then pairs it with the provider it came from. Every generate method delegates straight to that
 * engine, so parsing, stream handling and errors come from the located CertificateFactorySpi
 * class. Callers outside subclasses obtain instances only through getInstance, because the
 * constructor is protected.
 */
package com.normerio.hsjpki.crypto.certificate;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.ProviderNotFoundException;
import com.normerio.hsjpki.crypto.Provider2;
import com.normerio.hsjpki.crypto.set.CertificateCollection;

import java.io.InputStream;

public class CertificateFactory2 {

	private CertificateFactorySpi spi;
	private Provider2 provider;
	private String type;
	
	protected CertificateFactory2(CertificateFactorySpi spi, Provider2 provider, String type) {
		this.spi = spi;
		this.provider = provider;
		this.type = type;
	}
	
	public static final CertificateFactory2 getInstance(String type) throws CertificateException2 {
		
		try {
			
			// A null provider name makes the locator search every registered provider.
			// findClassName itself raises ProviderNotFoundException only for a named provider.
			CertificateFactory2 certificateFactory = getInstance(type, null);
			return certificateFactory;
			
		} catch (ProviderNotFoundException e) {
			throw new CertificateException2();
		}
		
	}


	public static final CertificateFactory2 getInstance(String type, String provider) throws CertificateException2, ProviderNotFoundException {
		InstanceLocator instanceLocator = new InstanceLocator(type, "CertificateFactory", provider);
		try {
			// The cast assumes the class registered under CertificateFactory.<type> extends
			// CertificateFactorySpi.
			CertificateFactorySpi spi = (CertificateFactorySpi)instanceLocator.newInstance2();
			
			// getProvider is read only after newInstance2, because the locator records the
			// matching provider during the search.
			return new CertificateFactory2(spi, instanceLocator.getProvider(), type);
		} catch (AlgorithmNotFoundException e) {
			// An unknown type and a class that cannot be loaded or created both arrive here as
			// AlgorithmNotFoundException.
			throw new CertificateException2("해당하는 타입이 존재하지 않습니다!");
		}
	}
	
	public final CertificateCollection generateCertificates(InputStream inStream) throws CertificateException2 {
		return spi.engineGenerateCertificates(inStream);
	}
	
	public final String getType() {
		return type;
	}
	
	public final Certificate2 generateCertificate(InputStream inStream) throws CertificateException2 {
		return spi.engineGenerateCertificate(inStream);
	}
	
	public final CertificateCollection generateCRLs(InputStream inStream) throws CRLException {
		return spi.engineGenerateCRL(inStream);
	}
	
	public final CRL generateCertPath(InputStream inStream) throws CRLException {
		return spi.engineGenerateCertPath(inStream);
	}
	
	public final Provider2 getProvider() {
		return provider;
	}
	
}
