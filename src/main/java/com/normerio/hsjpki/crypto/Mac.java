package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

/**
 * Facade over a MacSpi. update and doFinal throw IllegalStateException until an init succeeds,
 * while reset and getMacLength are not gated.
 */
public class Mac implements Cloneable {

	private MacSpi  spi;
	
	/** 제공자 */
	private Provider2 provider;
	
	/** Mac 알고리즘이름 */
	private String algorithm;
	
	/** 초기화 여부 */
	private boolean initialized;
	
	/**
	 * 기본 생성자
	 * @param macSpi MacSpi 객체
	 * @param provider Provider2 객체
	 * @param algorithm 알고리즘 이름
	 */
	protected
	Mac( MacSpi macSpi, Provider2 provider, String algorithm )
	{
		this.spi        = macSpi;
		this.provider   = provider;
		this.algorithm  = algorithm;
		this.initialized = false;
	}
	
	/**
	 * Mac객체 반환
	 * @param algorithm 알고리즘 이름
	 * @return Mac객체 반환
	 * @exception AlgorithmNotFoundException 알고리즘이 구현되어 있지 않을때 발생
	 */
	public static final
	Mac getInstance( String algorithm )
		throws AlgorithmNotFoundException
	{
				
		try {
			
			return getInstance(algorithm, null);

		} catch (ProviderNotFoundException e) {
			
			e.printStackTrace();
			//제공자를 지정하지 않았으므로 이 예외는 발생하지 않는다.
			throw new RuntimeException("내부 오류 발생!");

		} 
	}
	
	/**
	 * 
	 * @param algorithm 알고리즘 이름
	 * @param provider 제공자
	 * @return Mac객체 반환
	 * @exception ProviderNotFoundException 제공자를 찾지 못할시 발생
	 * @exception AlgorithmNotFoundException 알고리즘이 구현되어 있지 않을때 발생
	 */
	public static final
	Mac getInstance( String algorithm, String provider )
    	throws ProviderNotFoundException, AlgorithmNotFoundException
	{
		
		// Lookup keys are "Mac.<name>" after alias resolution in each provider.
		ServiceLocator serviceLocator = new ServiceLocator( algorithm, "Mac", provider );
        
        MacSpi macSpi = (MacSpi)serviceLocator.newInstance3();
        
        return new Mac( macSpi, serviceLocator.getProvider(), algorithm);
        
	}
	
	/**
	 * mac 구현 객체 reset
	 */
	public final
	void reset()
	{
		spi.reset();
	}
	
	/**
	 * mac 구현 객체에 update 수행
	 */
	public final
	void update( byte input )
	{
		
		if(initialized)
		{
			spi.update(input);
		}
		else
		{
			throw new IllegalStateException("현재 Mac이 초기화 되지 않았습니다.");
		}
	}
	
	public final
	void init( Key2 key )
		throws InvalidKeyException2
	{
		try {
			if (false) {
				// spi.init이 선언 없이 던질 수 있는 예외를 잡기 위함
				throw (InvalidAlgorithmParameterException2) null;
			}

			// A null spec asks the SPI to work from the key alone. If the SPI needs a spec, the
			// failure is reported as InvalidKeyException2.
			spi.init(key, null);

		} catch (InvalidAlgorithmParameterException2 e) {
			throw new InvalidKeyException2("현재 Mac에는 AlgorithmParameterSpec이 필요합니다.");
		}
			
		// Reached only if init did not throw, so a rejected key leaves the Mac uninitialized.
		initialized = true;
	}
	
	public final
	void init( Key2 key, AlgorithmParameterSpec spec )
		
	{
		spi.init(key, spec);
		
		initialized = true;
	}
	
	public final
	void update( byte[] input )
	{
		if(initialized)
		{
			spi.update(input, 0, input.length);
		}
		else
		{
			throw new IllegalStateException("현재 Mac이 초기화 되지 않았습니다.");
		}
	}
	
	public final
	void doFinal( byte[] output, int outOffset )
		throws ShortBufferException
	{
		if(initialized)
		{
			// The SPI finishes before the copy, so a buffer that is too small still consumes the
			// computed MAC.
			byte[] temp = spi.doFinal();
			
			try{
				
				System.arraycopy(temp, 0, output, outOffset, temp.length);
				
			}catch(Exception e) {
				
				// Any copy failure, including a null output or bad offset, is reported as
				// ShortBufferException.
				throw new ShortBufferException(e.toString());
			}
			
		}
		else
		{
			throw new IllegalStateException("현재 Mac이 초기화 되지 않았습니다.");
		}
	}
	
	public final
	void update( byte[] input, int inOffset, int length )
	{
		if(initialized)
		{
			spi.update(input, inOffset, length);
		}
		else
		{
			throw new IllegalStateException("현재 Mac이 초기화 되지 않았습니다.");
		}
	}
	
	public final
	Object clone()
		throws CloneNotSupportedException
	{
		// Only a Cloneable SPI can be copied. The copy shares provider and algorithm.
		if( spi instanceof Cloneable )
		{
			MacSpi spiClone = (MacSpi)spi.clone();
			return new Mac( spiClone, provider, algorithm );
		}
		else
		{
			throw new CloneNotSupportedException();
		}
	}
	
	public final
	int getMacLength()
	{
		return spi.getMacLength();
	}
	
	public final
	Provider2 getProvider()
	{
		return provider;
	}
	
	public final
	String getAlgorithm()
	{
		return algorithm;
	}
	
	public final
	byte[] doFinal( byte[] input )
	{
		if(initialized)
		{
			spi.update(input, 0, input.length);
			return spi.doFinal();
		}
		else
		{
			throw new IllegalStateException("현재 Mac이 초기화 되지 않았습니다.");
		}
	}
	
	public final
	byte[] doFinal()
	{
		if(initialized)
		{
			return spi.doFinal();
		}
		else
		{
			throw new IllegalStateException("현재 Mac이 초기화 되지 않았습니다.");
		}
	}
}
