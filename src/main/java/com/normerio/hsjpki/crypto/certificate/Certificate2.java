/*
 * Base for certificates that holds a type string set once by the subclass constructor and defines
 * equality and hashing purely on the bytes returned by getEncoded. Any two Certificate2 objects
 * with identical encodings are therefore equal, whatever their concrete class.
 */
package com.normerio.hsjpki.crypto.certificate;

import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.SignatureException;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;

public abstract class Certificate2 {
	
	private String type;
	
	protected Certificate2(String type) {
		this.type = type;
	}
	
	
	public abstract void verify(PublicKey2 key) throws CertificateException2, SignatureException, InvalidKeyException2;
	
	public abstract void verify(PublicKey2 key, String sigProvider) throws CertificateException2, SignatureException, InvalidKeyException2;
	
	public final String getType() {
		return type;
	}
	
	public abstract PublicKey2 getPublicKey();
	
	public abstract byte[] getEncoded();
	
	@Override
	public boolean equals(Object other) {
		if (this == other)
		      return true;
		    if (!(other instanceof Certificate2))
		      return false;
		    byte[] thisBytes = getEncoded();
		    byte[] otherBytes = ((Certificate2)other).getEncoded();
		    // Differing lengths end the comparison before the byte-by-byte check.
		    if (thisBytes.length != otherBytes.length)
		      return false;

		    return ByteArrayUtil.areEqual(thisBytes, otherBytes);
	}
	
	@Override
	public int hashCode() {
	    // weighted sum of the encoded bytes, starting from the second byte
	    byte[] b = getEncoded();
	    int hash = 0;
	    // Bytes are signed, so values at or above 0x80 subtract. For the encoding {5, 2, -1} the
	    // hash is 2*1 + (-1)*2 = 0. Skipping index 0 changes nothing, since its weight would be
	    // zero.
	    for (int i = 1; i < b.length; i++)
	      hash += b[i] * i;
	    return hash;
	}
	
	
	@Override
	public abstract String toString();
	

}
