package com.normerio.hsjpki.crypto;

/**
 * Resolves a service type and algorithm to an implementation class and records which provider
 * supplied it.
 */
class ServiceLocator
{

	String algorithm;
	
	String serviceType;
	
	String providerName;

	Provider2 provider;
	
	/**
	 * 기본 생성자
	 * @param algorithm 알고리즘 이름
	 * @param serviceType 이름 ex)MessageDigest
	 * @param providerName 제공자 이름
	 */
	public
	ServiceLocator(String algorithm, String serviceType, String providerName)
	{
		this.algorithm = algorithm;
		this.serviceType = serviceType;
		this.providerName = providerName;
		
	}
	
	/**
	 * 구현 클래스 이름을 찾는다.
	 * @return 클래스 이름을 반환
	 * @exception ProviderNotFoundException 제공자를 찾지 못할시 발생
	 * @exception AlgorithmNotFoundException 해당 알고리즘을 찾지 못할시 발생
	 */
	private String findClassName() throws ProviderNotFoundException, AlgorithmNotFoundException {
		Provider2[] providerList;
		// With no provider named, every installed provider is tried in order. An empty registry
		// falls through to AlgorithmNotFoundException.
		if(providerName == null) {
			//provider가 지정이 안된 경우에 대한 처리
			providerList = Security2.getProviders();
		}else{
			//provider가 지정 된 경우에 대한 처리
			Provider2 providerPointer = Security2.getProvider(providerName);
			if(providerPointer != null) {
				providerList = new Provider2[1];//포인터 배열 선언 및 할당
				providerList[0] = providerPointer;
			}else{
				throw new ProviderNotFoundException("\"" + providerName + "\" 제공자를 찾을 수 없습니다.");
			}
		}
		for(int i = 0; i< providerList.length; i++) {
			String resolvedName = resolveAlgorithmName(providerList[i]);
			String className = providerList[i].getProperty(serviceType + "." + resolvedName);//"MessageDigest.name" or "Cipher.name"
			if(className != null) {
				// Recorded as a side effect. getProvider returns null until a lookup has
				// succeeded.
				provider = providerList[i];
				return className;
			}
		}
		
		throw new AlgorithmNotFoundException(algorithm + " 알고리즘이 구현되어 있지 않습니다.");
	}
	
	/**
	 * 알고리즘 이름을 얻는다.
	 * @param provider
	 * @return 알고리즘 이름 반환
	 */
	private String resolveAlgorithmName(Provider2 provider) {
		String algName;
		// Key example: serviceType "Mac" and algorithm "X" give "Alg.Alias.Mac.X". Only one alias
		// level is followed.
		if((algName = provider.getProperty("Alg.Alias." + serviceType + "." + algorithm)) != null)
			return algName;
		else
			return algorithm;		
	}

	public Provider2 getProvider()
	{
		return provider;
	}

	public Object newInstance3()
	  throws ProviderNotFoundException, AlgorithmNotFoundException
	{
		// Must run first, because it sets the provider whose loader is used below.
		String className = findClassName();
	
		try
		{
			// 제공자의 클래스 로더가 있으면 그것으로 로드한다.
			ClassLoader cl = provider.getClass().getClassLoader();
			try {				
				// A null loader means the bootstrap loader. Class.forName then resolves through
				// this class's own loader.
				Class implClass = (cl == null) ? Class.forName(className) : cl.loadClass(className);
				return implClass.newInstance();
			} catch (ClassNotFoundException e) {
				throw new AlgorithmNotFoundException("클래스를 찾을 수 없습니다.\n" + e.toString());
			}
			
		} catch (InstantiationException e) {
			throw new AlgorithmNotFoundException("클래스를 초기화할 수 없습니다.\n" + e.toString());
		} catch (IllegalAccessException e) {
			throw new AlgorithmNotFoundException("클래스에 접근할 수 없습니다.\n" + e.toString());
		}
	}
	
}
