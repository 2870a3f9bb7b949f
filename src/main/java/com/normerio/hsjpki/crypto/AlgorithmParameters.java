/*
 * Holds algorithm parameters produced by a provider's AlgorithmParametersSpi, which ServiceLocator
 * finds under "AlgorithmParameters.<name>". One of the three init overloads loads the parameters
 * from a spec or from encoded bytes. Only after a successful init do getEncoded and toString reach
 * the spi. Before that, getEncoded throws IOException and toString returns null. getParameterSpec
 * is forwarded whatever the state.
 */
package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.InvalidParameterSpecException;

import java.io.IOException;

public
class AlgorithmParameters
{
	
	private AlgorithmParametersSpi spi;

	private Provider2 provider;

	private String algorithm;

	/**
	 * Becomes true only after an init call returns normally; no method sets it back to false.
	 */
	private boolean initialized = false;
	
	/**
	 * 기본 생성자
	 * @param paramsSpi AlgorithmParametersSpi 객체
	 * @param provider Provider2 객체
	 * @param algorithm 알고리즘 이름
	 */
	protected
	AlgorithmParameters( AlgorithmParametersSpi paramsSpi, Provider2 provider, String algorithm )
	{
		this.spi = paramsSpi;
		this.provider = provider;
		this.algorithm = algorithm;
	}
	
	public static final
	AlgorithmParameters getInstance( String algorithm )
		throws AlgorithmNotFoundException
	{
		try
		{
			return getInstance(algorithm, null);
		}
		catch (ProviderNotFoundException e)
		{
			throw new AlgorithmNotFoundException();
		}
	}

	/**
	 * 
	 * @param algorithm
	 * @param provider
	 * @return AlgorithmParameters 객체
	 * @throws ProviderNotFoundException
	 * @throws AlgorithmNotFoundException
	 */
	public static final
	AlgorithmParameters getInstance( String algorithm, String provider )
		throws ProviderNotFoundException, AlgorithmNotFoundException
	{
	
		ServiceLocator serviceLocator = new ServiceLocator(algorithm, "AlgorithmParameters", provider);
		
		AlgorithmParametersSpi spi = (AlgorithmParametersSpi) serviceLocator.newInstance3();
		
		return new AlgorithmParameters( spi, serviceLocator.getProvider(), algorithm);
	}
	
	public final
	AlgorithmParameterSpec getParameterSpec( Class paramSpec )
		throws InvalidParameterSpecException
	{
	
		return spi.getParameterSpec(paramSpec);
	}
	
	public final
	void init( AlgorithmParameterSpec paramSpec )
		throws InvalidParameterSpecException
	{

		spi.init(paramSpec);
		
		// Set after spi.init, so a spec rejected with an exception does not mark a fresh object as
		// initialized.
		initialized = true;
	}
	
	public final
	void init( byte[] params )
		throws IOException
	{

		spi.init(params);
		
		initialized = true;
	}
	
	public final
	void init( byte[] params, String format )
		throws IOException
	{

		spi.init(params, format);
		
		initialized = true;
	}
	
	public final
	byte[] getEncoded()
		throws IOException
	{
		
		// The check keeps spi.getEncoded from being reached before any parameters have been
		// loaded.
		if(initialized)
		{
			return spi.getEncoded();
		}
		else
		{
			throw new IOException("Object not initialized");
		}
	}
	
	public final Provider2
	getProvider()
	{
	
		return provider;
	}
	
	public final String
	getAlgorithm()
	{
	
		return algorithm;
	}
	
	public final byte[]
	getEncoded( String format )
		throws IOException
	{
		if(initialized)
		{
			return spi.getEncoded(format);
		}
		else
		{
			throw new IOException("Object not initialized");
		}
	}
	
	public final String
	toString()
	{
		// Returns null rather than throwing, because an override of Object.toString cannot declare
		// IOException.
		if(initialized)
		{
			return spi.toText();
		}
		else
		{
			return null;
		}
	}
}
