/*
 * Holds a public key and its matching private key; the constructor stores both references as
 * given, without checks, and there are no setters.
 */
package com.normerio.hsjpki.crypto;

public final
class KeyPair2
{
	
	private PublicKey2 publicKey;
	
	private PrivateKey2 privateKey;

	public
	KeyPair2( PublicKey2 publicKey, PrivateKey2 privateKey )
	{
		this.publicKey = publicKey;
		this.privateKey = privateKey;
	}

	public
	PrivateKey2 getPrivate()
	{
		return privateKey;
	}

	public
	PublicKey2 getPublic()
	{
		return publicKey;
	}
}
