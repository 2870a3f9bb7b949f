/*
 * Converts between key specifications and key objects through a provider's KeyFactorySpi.
 * ServiceLocator finds that spi under "KeyFactory.<name>" after alias resolution. getInstance
 * builds the wrapper and records the provider that matched. Every conversion method then forwards
 * its arguments unchanged to the spi, so the spi alone decides which spec classes and key types
 * are accepted.
 */
package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.InvalidKeySpecException;
import com.normerio.hsjpki.crypto.spec.KeySpec;

public class KeyFactory2 {

	private KeyFactorySpi spi;
	
	private Provider2 provider;
	
	private String algorithm;
	
	protected
	KeyFactory2( KeyFactorySpi keyFacSpi, Provider2 provider, String algorithm )
	{
		this.spi = keyFacSpi;
		this.provider = provider;
		this.algorithm = algorithm;
	}
	
	public static final
	KeyFactory2 getInstance( String algorithm )
		throws AlgorithmNotFoundException
	{
		try
		{

		// Null means every installed provider is searched in order; a provider error is reported
		// as AlgorithmNotFoundException.
		return getInstance(algorithm, null);

		}
		catch(ProviderNotFoundException e)
		{
			throw new AlgorithmNotFoundException();
		}
	}
	
	public static final
	KeyFactory2 getInstance( String algorithm, String provider )
		throws ProviderNotFoundException, AlgorithmNotFoundException
	{

		ServiceLocator serviceLocator = new ServiceLocator( algorithm, "KeyFactory", provider);
		
		KeyFactorySpi spi = (KeyFactorySpi)serviceLocator.newInstance3();
		
		return new KeyFactory2( spi, serviceLocator.getProvider(), algorithm);
	}
	
	/**
	 * params is passed through unchanged; the spi implementation gives it its meaning.
	 */
	public final
	PrivateKey2 generatePrivate( KeySpec key, byte[] params )
		throws InvalidKeySpecException
	{
	
		return spi.generatePrivate(key, params);
	}
	
	public final
	Key2 translateKey( Key2 key )
		throws InvalidKeyException2
	{
		
		return spi.translateKey(key);
	}
	
	public final
	PublicKey2 generatePublic( KeySpec key )
		throws InvalidKeySpecException
	{
	
		return spi.generatePublic(key);
	}
	
	public final
	KeySpec getKeySpec( Key2 key, Class keySpec )
		throws InvalidKeySpecException
	{
	
		return spi.getKeySpec(key, keySpec);
	}
	
	public final
	String getAlgorithm()
	{
		return algorithm;
	}
	
	public final Provider2
	getProvider()
	{
		return provider;
	}
	
}
