/*
 * Converts between password-based keys and password key specs, accepting only PBEKey and
 * PBEKeySpec.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.SecretKeyFactorySpi;
import com.normerio.hsjpki.crypto.provider.key.PBEKey;
import com.normerio.hsjpki.crypto.spec.InvalidKeySpecException;
import com.normerio.hsjpki.crypto.spec.KeySpec;
import com.normerio.hsjpki.crypto.spec.PBEKeySpec;

public final class PKCS5KeyFactory extends SecretKeyFactorySpi {

	@Override
	protected KeySpec getKeySpec(SecretKey key, Class keySpec)
	throws InvalidKeySpecException {
	    if(!(key instanceof PBEKey)) throw new InvalidKeySpecException("PBEKey만 변환할 수 있습니다.");
	    // The requested class must be PBEKeySpec or a subclass; only the password is carried over.
	    if (!PBEKeySpec.class.isAssignableFrom(keySpec)) throw new InvalidKeySpecException("키를 KeySpec으로 변환할 수 없습니다.");
	    return new PBEKeySpec(((PBEKey)key).getPassword());
	}

	@Override
	protected SecretKey generateSecret(KeySpec keyspec)
	throws InvalidKeySpecException {
	    if(!(keyspec instanceof PBEKeySpec)) throw new InvalidKeySpecException("PBEKeySpec만 허용됩니다.");
	    return new PBEKey((PBEKeySpec)keyspec);
	}

	@Override
	protected SecretKey translateKey(SecretKey key) {
		// The encoded bytes are read as a String in the platform default charset before becoming
		// password characters.
		return new PBEKey(new String(key.getEncoded()).toCharArray());
	}

}
