/*
 * Abstract X.509 revocation list that fixes the type to X.509 and declares the list, signature and
 * extension accessors that subclasses supply. Equality and hashing are defined here from the bytes
 * of getEncoded, so both stay consistent only if each call returns the same encoding.
 */
package com.normerio.hsjpki.crypto.certificate;

import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Named;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.SignatureException;
import com.normerio.hsjpki.crypto.set.ObjectIdentifierSet;

import java.math.BigInteger;
import java.util.Date;

public abstract class X509CRL2 extends CRL implements X509Extension {
	
	protected X509CRL2() {
		super("X.509");
	}

	public abstract byte[] getSignature();
	
	public abstract Date getThisUpdate();
	
	public abstract String getSigAlgName();
	
	public abstract byte[] getTBSCertList() throws CRLException;

	public abstract String getSigAlgOID();

	public abstract Named getIssuerX500Principal();

	public abstract int getVersion();

	public abstract Date getNextUpdate();
	
	public abstract byte[] getEncoded();

	public abstract ObjectIdentifierSet getRevokedCertificates();
	
	public abstract byte[] getSigAlgParams();
	
	@Override
	public abstract ObjectIdentifierSet getCriticalExtensionOIDs();

	@Override
	public abstract boolean hasUnsupportedCriticalExtension();

	@Override
	public abstract ObjectIdentifierSet getNonCriticalExtensionOIDs();

	@Override
	public boolean equals(Object other) {
		if (this == other)
		      return true;
		    if (!(other instanceof X509CRL2))
		      return false;
		    byte[] thisBytes = getEncoded();
		    // Only another X509CRL2 can compare equal; the lengths are checked first and then
		    // every byte in order.
		    byte[] otherBytes = ((X509CRL2)other).getEncoded(); int i = thisBytes.length;
		    if (i != otherBytes.length)
		      return false;
		    for (int j = 0; j < i; j++) {
		      if (thisBytes[j] != otherBytes[j])
		        return false;
		    }
		    return true;
	}
	
	@Override
	public abstract byte[] getExtensionValue(String oid);
	
	@Override
	public int hashCode() {
	    // XOR of each encoded byte weighted by its index
	    byte[] b = getEncoded();
	    int hash = 0;
	    // Unlike Certificate2, this uses XOR rather than a sum. Byte 0 has weight zero and never
	    // affects the result. For example, the bytes {1, 3, 2} give 0 ^ 3 ^ 4 = 7.
	    for (int i = 0; i < b.length; i++)
	      hash ^= b[i] * i;
	    return hash;
	}

	public abstract X509CRLEntry getRevokedCertificate(BigInteger serialNumber);
	
	public abstract void verify(PublicKey2 key) throws SignatureException, InvalidKeyException2; 

	public abstract void verify(PublicKey2 key, String sigProvider) throws SignatureException, InvalidKeyException2;
	
	@Override
	public abstract String toString();
	
}
