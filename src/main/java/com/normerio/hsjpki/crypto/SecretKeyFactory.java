/*
 * Converts between secret keys and key specs through a provider's SecretKeyFactorySpi, which
 * ServiceLocator finds under "SecretKeyFactory.<name>" with aliases resolved. The wrapper's fields
 * are final and set once at construction. getKeySpec, generateSecret and translateKey forward
 * their arguments unchanged to the spi, so the accepted spec and key types depend on the provider.
 * Unlike the parameter classes and KeyFactory2 here, the provider-less getInstance turns a
 * ProviderNotFoundException into an unchecked RuntimeException.
 */
package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.InvalidKeySpecException;
import com.normerio.hsjpki.crypto.spec.KeySpec;

public
class SecretKeyFactory
{

	private final SecretKeyFactorySpi spi;
	
	private final Provider2 provider;
	
	private final String algorithm;

	/**
	 * 기본생성자
	 * @param keyFacSpi SecretKeyFactorySpi 객체
	 * @param provider Provider2 객체
	 * @param algorithm 알고리즘 이름
	 */
	protected
	SecretKeyFactory( SecretKeyFactorySpi keyFacSpi, Provider2 provider, String algorithm )
	{
		this.spi = keyFacSpi;
		this.provider = provider;
		this.algorithm = algorithm;
	}
	
	public static final 
	SecretKeyFactory getInstance( String algorithm )
		throws AlgorithmNotFoundException
	{
		
		try{
			return getInstance(algorithm, null);
		}
		catch(ProviderNotFoundException e)
		{
			e.printStackTrace();
			//제공자를 지정하지 않았으므로 이 예외는 발생하지 않는다.
			throw new RuntimeException("내부 오류 발생!");
		}
	}

	public static final
	SecretKeyFactory getInstance( String algorithm, String provider )
		throws ProviderNotFoundException, AlgorithmNotFoundException
	{
		ServiceLocator serviceLocator = new ServiceLocator(algorithm, "SecretKeyFactory", provider);
		
		SecretKeyFactorySpi spi = (SecretKeyFactorySpi) serviceLocator.newInstance3();
		
		// The provider is read after newInstance3 because that call records which provider
		// matched.
		return new SecretKeyFactory( spi, serviceLocator.getProvider(), algorithm);
	}
	
	public final KeySpec
	getKeySpec( SecretKey key, Class keySpec )
		throws InvalidKeySpecException
	{
	
		return spi.getKeySpec(key, keySpec);
	}
	
	public final SecretKey
	generateSecret( KeySpec keySpec )
		throws InvalidKeySpecException
	{
		
		return spi.generateSecret(keySpec);
	}
	
	public final SecretKey
	translateKey( SecretKey key )
		
	{
		
		return spi.translateKey(key);
	}
	
	public final String
	getAlgorithm()
	{
		return algorithm;
	}
	
	public final Provider2
	getProvider()
	{
		return provider;
	}
}
