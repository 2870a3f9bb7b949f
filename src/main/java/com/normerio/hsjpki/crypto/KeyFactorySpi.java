/*
 * Abstract operations a provider implements for KeyFactory2, which calls each one with its
 * arguments unchanged; only generatePrivate takes an extra byte array beside the spec.
 */
package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.InvalidKeySpecException;
import com.normerio.hsjpki.crypto.spec.KeySpec;

public
abstract class KeyFactorySpi
{

	protected abstract
	PrivateKey2 generatePrivate( KeySpec keySpec, byte[] params )
		throws InvalidKeySpecException;

	protected abstract
	Key2 translateKey( Key2 key )
		throws InvalidKeyException2;

	protected abstract
	PublicKey2 generatePublic( KeySpec keySpec )
		throws InvalidKeySpecException;

	protected abstract
	KeySpec getKeySpec( Key2 key, Class keySpec )
		throws InvalidKeySpecException;
	
}
