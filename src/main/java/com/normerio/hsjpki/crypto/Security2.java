/*
 * Keeps a process-wide, ordered list of installed providers. It turns an algorithm name into an
 * implementation class for key pair generators, message digests and signatures. Providers are
 * numbered from 1 in list order. A lookup without a provider name takes the first provider whose
 * properties name a class, with aliases resolved per provider. The create methods load that class
 * with Class.forName, build it through its no-argument constructor and rethrow any checked failure
 * undeclared through sneakyThrow.
 */
package com.normerio.hsjpki.crypto;

import java.util.Vector;

public final class Security2
{
	
	/**
	 * Shared by all callers and ordered by priority; public position i + 1 is Vector index i.
	 */
	private static Vector providers;

	private static final String KEY_PAIR_GENERATOR_PREFIX = "KeyPairGenerator.";
	private static final String MESSAGE_DIGEST_PREFIX = "MessageDigest.";
	private static final String SIGNATURE_PREFIX = "Signature.";
	private static final String ALIAS_PREFIX = "Alg.Alias.";

	private Security2()
	{
	}

	/**
	 * Returns -1 if a provider with the same name is already installed, and positions outside
	 * 1..size append instead. Example: with 2 providers installed, position 1 puts the new one
	 * first and returns 1, while position 5 appends it and returns 3.
	 */
	public static int insertProviderAt(Provider2 provider, int position)
	{
        if(isInstalled(provider))
            return -1;
        int size = providers.size();
        if(position < 1 || position > size)
            return addProvider(provider);
        providers.insertElementAt(provider, position - 1);
        return indexOfProvider(provider.getName());
	}

	public static String resolveAlias(String alias)
	{
		return null;
	}
	
	/**
	 * With no provider name, providers are tried in list order, and null means none registers the
	 * name; a named provider that is not installed raises ProviderNotFoundException instead.
	 */
	private static String findImplementation(String prefix, String name, String providerName)
	throws ProviderNotFoundException
	{
		if(providerName == null)
		{

			for(int i = 0; i < providers.size(); i++)
			{
				String s;
				if((s = getProviderProperty(prefix, name, (Provider2)providers.elementAt(i))) != null)
					return s;
			}

			return null;
		}
		Provider2 provider = getProvider(providerName);
		if(provider == null)
			throw new ProviderNotFoundException("Provider not installed: " + providerName);
		else
			return getProviderProperty(prefix, name, provider);
	}

	static boolean isInstalled(Provider2 provider)
	{
		// Installation is judged by name alone, so two distinct objects with equal names count as
		// the same provider.
		return indexOfProvider(provider.getName()) != -1;
	}

	/**
	 * Copies into a new array, so reordering the result does not change the installed list.
	 */
	public static Provider2[] getProviders()
	{
		Provider2 ret[] = new Provider2[providers.size()];
		providers.copyInto(ret);
		return ret;
	}

	static int indexOfProvider(String providerName)
	{
		for(int i = 0; i < providers.size(); i++)
		{
			Provider2 p = (Provider2)providers.elementAt(i);

			// Exact, case-sensitive match; the result is 1-based, and -1 means absent.
			if(p.getName().equals(providerName))
				return i + 1;
		}

		return -1;
	}

	public static String lookupProperty(String serviceType, String algorithmName)
	{
		return null;
	}

	public static Provider2 getProvider(String name)
	{
		// Converts the 1-based number back to a Vector index, and an unknown name gives null.
		int i = indexOfProvider(name);
		if(i == -1)
			return null;
		else
			return (Provider2)providers.elementAt(i - 1);
	}

	static KeyPairGenerator2 createKeyPairGenerator(String algorithm, String provider)
{
        try
        {
            // findImplementation may throw ProviderNotFoundException; the outer catch rethrows it
            // unchanged, together with the not-installed error below.
            String classname = findImplementation("KeyPairGenerator.", algorithm, provider);
            if(classname == null)
                throw new AlgorithmNotFoundException((new StringBuilder("KeyPairGenerator ")).append(algorithm).append(" not installed").append(provider != null ? (new StringBuilder(" in provider ")).append(provider).append("!").toString() : "!").toString());
            // Any loading or construction failure, such as a missing class or a class without an
            // accessible no-argument constructor, becomes AlgorithmNotFoundException naming the
            // class.
            try
            {
                Class keyPairGenerator = Class.forName(classname);
                return (KeyPairGenerator2)keyPairGenerator.newInstance();
            }
            catch(Throwable t)
            {
                throw new AlgorithmNotFoundException("Could not create instance of " + classname + ", provider error.");
            }
        }
        catch(Throwable e)
        {
            // The outer catch also receives the AlgorithmNotFoundException thrown above;
            // sneakyThrow passes every throwable through, so this method needs no throws clause.
            throw sneakyThrow(e);
        }
}

	public static int addProvider(Provider2 provider)
	{
		// Duplicate names are refused with -1; otherwise the provider is appended, and the new
		// size is its 1-based position.
		if(isInstalled(provider))
			return -1;
		providers.addElement(provider);
		return providers.size();
	}

	static MessageDigest2 createMessageDigest(String algorithm, String provider)
{
        try
        {
            // Same lookup and failure handling as createKeyPairGenerator; the stack trace is also
            // printed when instantiation fails.
            String classname = findImplementation("MessageDigest.", algorithm, provider);
            if(classname == null)
                throw new AlgorithmNotFoundException((new StringBuilder("MessageDigest algorithm ")).append(algorithm).append(" not installed").append(provider != null ? (new StringBuilder(" in provider ")).append(provider).append("!").toString() : "!").toString());
            try
            {
                Class messageDigest = Class.forName(classname);
                return (MessageDigest2)messageDigest.newInstance();
            }
            catch(Throwable t)
            {
            	t.printStackTrace();
                throw new AlgorithmNotFoundException("Could not create instance of " + classname + ", provider error.");
            }
        }
        catch(Throwable e)
        {
            throw sneakyThrow(e);
        }
}
	
	private static String getAliasProperty(String prefix, String algorithmName, Provider2 provider)
	{
		String value;
		// Looks up "Alg.Alias." + prefix + name, for example "Alg.Alias.MessageDigest.SHA"; a hit
		// supplies the standard name, and otherwise the name is used as given.
		if((value = provider.getProperty((new StringBuilder("Alg.Alias.")).append(prefix).append(algorithmName).toString())) != null)
			return value;
		else
			return algorithmName;
	}
	
	private static String getProviderProperty(String prefix, String algorithmName, Provider2 provider)
	{
		// Joins the prefix and the resolved name into the key that holds the class name, so
		// "MessageDigest." and "SHA-1" give "MessageDigest.SHA-1".
		return provider.getProperty((new StringBuilder(String.valueOf(prefix))).append(getAliasProperty(prefix, algorithmName, provider)).toString());
	}

	public static void removeProvider(String name)
	{
		// Unknown names are ignored; a removal moves every later provider up one position.
		int i = indexOfProvider(name);
		if(i != -1)
			providers.removeElementAt(i - 1);
	}

	public static void setAlias(String name, String stdName)
	{
	}

	static Signature createSignature(String algorithm, String provider)
{
        try
        {
            // Same lookup and failure handling as the other creators, applied to "Signature."
            // entries.
            String classname = findImplementation("Signature.", algorithm, provider);
            if(classname == null)
                throw new AlgorithmNotFoundException((new StringBuilder("Signature algorithm ")).append(algorithm).append(" not installed").append(provider != null ? (new StringBuilder(" in provider ")).append(provider).append("!").toString() : "!").toString());
            try
            {
                Class keyPairGenerator = Class.forName(classname);
                return (Signature)keyPairGenerator.newInstance();
            }
            catch(Throwable t)
            {
                throw new AlgorithmNotFoundException("Could not create instance of " + classname + ", provider error.");
            }
        }
        catch(Throwable e)
        {
            throw sneakyThrow(e);
        }
}

	// 선언되지 않은 검사 예외를 그대로 다시 던진다.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is unchecked and erased at runtime, so the original exception leaves
		// unchanged; the RuntimeException return type lets callers write throw sneakyThrow(e) to
		// end a path.
		throw (T) thrown;
	}

	static 
	{
		// Starts empty; providers appear only through addProvider or insertProviderAt.
		providers = new Vector(4);
	}
}
