/*
 * Engine contract behind CertificateFactory2. A provider class extending it is loaded by name and
 * created with Class.newInstance, so it needs an accessible no-argument constructor.
 */
package com.normerio.hsjpki.crypto.certificate;

import com.normerio.hsjpki.crypto.set.CertificateCollection;

import java.io.InputStream;

public abstract class CertificateFactorySpi {

	public abstract Certificate2 engineGenerateCertificate(InputStream inStream) throws CertificateException2;
	
	public abstract CertificateCollection engineGenerateCertificates(InputStream inStream) throws CertificateException2;
	
	public abstract CertificateCollection engineGenerateCRL(InputStream inStream) throws CRLException;
	
	public abstract CRL engineGenerateCertPath(InputStream inStream) throws CRLException;
	
}
