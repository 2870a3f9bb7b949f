/*
 * Wraps a provider-supplied AlgorithmParameterGeneratorSpi behind a fixed public API. getInstance
 * asks ServiceLocator for the class registered under "AlgorithmParameterGenerator.<name>", with
 * aliases resolved. It creates an instance and records which provider matched. Every later call is
 * forwarded unchanged to that spi. An init overload is meant to come before generateParameters,
 * and the spi alone decides what happens if it does not.
 */
package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.security.SecureRandom;

public class AlgorithmParameterGenerator {

	private AlgorithmParameterGeneratorSpi spi;
	
	private Provider2 provider;
	
	private String algorithm;
	
	protected
	AlgorithmParameterGenerator( AlgorithmParameterGeneratorSpi paramGenSpi, Provider2 provider, String algorithm )
	{
		this.spi = paramGenSpi;
		this.provider = provider;
		this.algorithm = algorithm;
	}
	
	public static final
	AlgorithmParameterGenerator getInstance( String algorithm )
		throws AlgorithmNotFoundException
	{
	
		try
		{

		// A null provider name makes ServiceLocator search all installed providers in order and
		// take the first that registers the name; a provider error is converted so callers see
		// only AlgorithmNotFoundException.
		return getInstance(algorithm, null);

		}
		catch(ProviderNotFoundException e)
		{
			throw new AlgorithmNotFoundException();
		}
	}
	
	public static final
	AlgorithmParameterGenerator getInstance( String algorithm, String provider )
		throws ProviderNotFoundException, AlgorithmNotFoundException
	{
	
		ServiceLocator serviceLocator = new ServiceLocator( algorithm, "AlgorithmParameterGenerator", provider);
		
		AlgorithmParameterGeneratorSpi spi = (AlgorithmParameterGeneratorSpi)serviceLocator.newInstance3();
		
		// getProvider is read only after newInstance3, because the locator sets its provider field
		// while it finds the class name.
		return new AlgorithmParameterGenerator( spi, serviceLocator.getProvider(), algorithm);
	}
	
	public final
	String getAlgorithm()
	{
	
		return algorithm;
	}
	
	public final
	void init( int paramGenerator )
	{

		// Supplies a fresh SecureRandom for callers that pass none.
		spi.init(paramGenerator, new SecureRandom());
	}
	
	public final
	void init( int paramGenerator, SecureRandom rand )
	{

		spi.init(paramGenerator, rand);
	}
	
	public final
	void init( AlgorithmParameterSpec fk )
		throws InvalidAlgorithmParameterException2
	{
	
		spi.init(fk, new SecureRandom());
	}
	
	public final
	void init( AlgorithmParameterSpec fk, SecureRandom rand )
		throws InvalidAlgorithmParameterException2
	{
	
		spi.init(fk, rand);
	}
	
	public final
	AlgorithmParameters generateParameters()
	{
	
		return spi.generateParameters();
	}
	
	public final Provider2
	getProvider()
	{
	
		return provider;
	}
	
	
}
