/*
 * Defines the operations a provider implements for AlgorithmParameters, which forwards to each of
 * them. toText backs AlgorithmParameters.toString. The wrapper reaches both getEncoded forms only
 * after one of the init forms has completed.
 */
package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.InvalidParameterSpecException;

import java.io.IOException;

public
abstract class AlgorithmParametersSpi
{

	protected abstract
	AlgorithmParameterSpec getParameterSpec( Class paramSpec )
		throws InvalidParameterSpecException;

	protected abstract
	String toText();

	protected abstract
	void init( AlgorithmParameterSpec paramSpec )
		throws InvalidParameterSpecException;

	protected abstract
	void init( byte[] params )
		throws IOException;

	protected abstract
	void init( byte[] params, String format )
		throws IOException;

	protected abstract
	byte[] getEncoded( String format );

	protected abstract
	byte[] getEncoded();
	
}
