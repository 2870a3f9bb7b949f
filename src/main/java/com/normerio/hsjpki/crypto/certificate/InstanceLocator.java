/*
 * Resolves a service type and algorithm name to a class name held in provider properties, then
 * loads and instantiates that class. Providers are tried in the order given, and the first one
 * with a property for the resolved name wins. newInstance2 must run before getProvider, since the
 * provider field is set only when the search finds a match.
 */
package com.normerio.hsjpki.crypto.certificate;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.ProviderNotFoundException;
import com.normerio.hsjpki.crypto.Provider2;
import com.normerio.hsjpki.crypto.Security2;

class InstanceLocator {
	
	String algorithm;
	
	String serviceType;
	
	String providerName;
	
	Provider2 provider;
	
	public InstanceLocator(String algorithm, String serviceType, String providerName) {
		this.algorithm = algorithm;
		this.serviceType = serviceType;
		this.providerName = providerName;
	}
	
	// Searches the requested provider, or all registered providers, for the implementing class name
	private String findClassName() throws ProviderNotFoundException, AlgorithmNotFoundException {
		
		Provider2[] providers = null;
		if (providerName == null) {
			providers = Security2.getProviders();
		} else {
			providers = new Provider2[1];
			providers[0] = (Security2.getProvider(providerName));
			if (providers[0] == null)
				throw new ProviderNotFoundException("\"" + providerName + "\" 제공자를 찾을 수 없습니다.");
		}
		
		for (int i = 0; i < providers.length; i++) {
			String resolveAlias = resolveAlias(providers[i]);
			// The key is serviceType.name, for example CertificateFactory.X.509 when no alias
			// exists. The alias is resolved per provider, so each provider can map the name
			// differently.
			String className = providers[i].getProperty(serviceType + "." +  resolveAlias);
			if(className != null) {
				provider = providers[i];
				return className;
			}
		}
		throw new AlgorithmNotFoundException(algorithm + " 알고리즘이 구현되어 있지 않습니다.");
	}
	
	private String resolveAlias(Provider2 provider) {
		// An alias is followed one step only and is never chained.
		String alias = provider.getProperty("Alg.Alias." +  serviceType + "." + algorithm);
		return alias == null ? algorithm : alias;
	}
	
	public Provider2 getProvider() {
		return provider;
	}
	
	public Object newInstance2() throws ProviderNotFoundException, AlgorithmNotFoundException {
		
		String className = findClassName();
		
		Class<?> clazz;
		Object obj = null;
		try {
			// Loading through the provider's own class loader finds classes that the application
			// loader may not see. A null loader falls back to Class.forName.
			ClassLoader loader = provider.getClass().getClassLoader();
			
			clazz = loader == null ? Class.forName(className) : loader.loadClass(className);
			obj =  clazz.newInstance();
			
		} catch (ClassNotFoundException e) {
			throw new AlgorithmNotFoundException("클래스를 찾을 수 없습니다.\n" + e.toString());
		} catch (InstantiationException e) {
			throw new AlgorithmNotFoundException("클래스를 초기화할 수 없습니다.\n" + e.toString());
		} catch (IllegalAccessException e) {
			throw new AlgorithmNotFoundException("클래스에 접근할 수 없습니다.\n" + e.toString());
		}
		return obj;
	}
	
}
