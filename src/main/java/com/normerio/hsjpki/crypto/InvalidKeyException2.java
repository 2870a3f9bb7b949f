/*
 * Checked CryptoException signalling a rejected key, with an optional message.
 */
package com.normerio.hsjpki.crypto;

public
class InvalidKeyException2
	extends CryptoException
{
	public
	InvalidKeyException2()
	{
	}

	public
	InvalidKeyException2( String msg )
	{
		super(msg);
	}
}
