/*
 * Abstract X.509 certificate that fixes the type to X.509 and inherits byte-based equals and
 * hashCode from Certificate2. It declares the field, extension and validity accessors that a
 * concrete implementation must supply. It adds no state or logic of its own.
 */
package com.normerio.hsjpki.crypto.certificate;

import com.normerio.hsjpki.crypto.Named;
import com.normerio.hsjpki.crypto.set.ObjectIdentifierSet;

import java.math.BigInteger;
import java.util.Date;

public abstract class X509Certificate2 extends Certificate2 implements X509Extension {
	
	protected X509Certificate2() {
		super("X.509");
	}
	

	public abstract byte[] getSignature();
	
	public abstract Date getNotAfter();
	
	public abstract boolean[] getIssuerUniqueID();
	
	public abstract String getSigAlgName();
	
	public abstract Date getNotBefore();
	
	@Override
	public abstract ObjectIdentifierSet getCriticalExtensionOIDs();
	
	@Override
	public abstract boolean hasUnsupportedCriticalExtension();
	
	@Override
	public abstract ObjectIdentifierSet getNonCriticalExtensionOIDs();
	
	public abstract BigInteger getSerialNumber();
	
	public abstract String getSigAlgOID();
	
	/**
	 * Among the accessors declared here, only this one declares a checked exception,
	 * CertificateEncodingException.
	 */
	public abstract byte[] getTBSCertificate() throws CertificateEncodingException;
	
	public abstract Named getIssuerX500Principal();
	
	public abstract int getVersion();
	
	public abstract int getBasicConstraints();
	
	public abstract boolean[] getKeyUsage();
	
	public abstract byte[] getSigAlgParams();
	
	public abstract Named getSubjectX500Principal();
	
	public abstract boolean[] getSubjectUniqueID();
	
	/**
	 * Both checkValidity forms declare the same two exceptions, so callers handle expiry and
	 * not-yet-valid alike for either form.
	 */
	public abstract void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException;
	
	public abstract void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException;
	
	@Override
	public abstract byte[] getExtensionValue(String oid);
	
}
