/*
 * Checked base exception for this package's crypto errors, with an optional message.
 */
package com.normerio.hsjpki.crypto;

public
class CryptoException
	extends Exception
{
	public
	CryptoException()
	{
	}

	public
	CryptoException( String msg )
	{
		super(msg);
	}

}
