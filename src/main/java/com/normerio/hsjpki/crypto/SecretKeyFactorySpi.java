/*
 * Abstract operations a provider implements for SecretKeyFactory; unlike the other two,
 * translateKey declares no checked exception.
 */
package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.InvalidKeySpecException;
import com.normerio.hsjpki.crypto.spec.KeySpec;

public
abstract class SecretKeyFactorySpi
{

	protected abstract
	KeySpec getKeySpec( SecretKey key, Class keySpec )
		throws InvalidKeySpecException;

	protected abstract
	SecretKey generateSecret( KeySpec keySpec )
		throws InvalidKeySpecException;

	protected abstract
	SecretKey translateKey( SecretKey key );
	
}
