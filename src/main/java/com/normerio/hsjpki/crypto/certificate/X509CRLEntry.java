/*
 * Abstract revocation-list entry whose equality and hash come from its encoded bytes. Here
 * getEncoded may throw CRLException, and both methods absorb that exception.
 */
package com.normerio.hsjpki.crypto.certificate;

import com.normerio.hsjpki.crypto.set.ObjectIdentifierSet;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;

import java.math.BigInteger;
import java.util.Date;

public abstract class X509CRLEntry implements X509Extension {

	public abstract boolean hasExtensions();
	
	public abstract BigInteger getSerialNumber();
	
	public abstract Date getRevocationDate();
	
	@Override
	public abstract ObjectIdentifierSet getCriticalExtensionOIDs();
	
	@Override
	public abstract boolean hasUnsupportedCriticalExtension();
	
	@Override
	public abstract ObjectIdentifierSet getNonCriticalExtensionOIDs();

	public abstract byte[] getEncoded() throws CRLException;
	
	@Override
	public boolean equals(Object other){
	    if (this == other)
	        return true;
	      if (!(other instanceof X509CRLEntry))
	        return false;
	      // If either encoding throws, the exception is swallowed and the objects count as
	      // unequal, even when other is the same entry type.
	      try {
	        byte[] thisBytes = getEncoded();
	        byte[] otherBytes = ((X509CRLEntry)other).getEncoded();
	        if (thisBytes.length != otherBytes.length)
	          return false;

	        return ByteArrayUtil.areEqual(thisBytes, otherBytes);
	      } catch (CRLException e) {
	    }
	    return false;
	}
	
	@Override
	public abstract byte[] getExtensionValue(String oid);
	
	@Override
	public int hashCode(){
		try {
		      byte[] b = getEncoded();
		      int hash = 0;
		      // This is the same weighted sum as Certificate2, starting at index 1.
		      for (int i = 1; i < b.length; i++)
		        hash += b[i] * i;
		      return hash;
		} catch (CRLException e) {
			
		}
		// Every entry whose encoding fails hashes to 0, so all such entries share one bucket.
		return 0;
	}
	
	@Override
	public abstract String toString();
	
}
