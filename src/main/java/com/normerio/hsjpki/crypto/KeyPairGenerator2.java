/*
 * Base class for key pair generators, which Security2 creates from the provider property
 * "KeyPairGenerator.<name>" through the class's no-argument constructor. Subclasses supply
 * generateKeyPair and the two initialize forms that take a SecureRandom. The other two initialize
 * forms only add a fresh SecureRandom.
 */
package com.normerio.hsjpki.crypto;

import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.security.SecureRandom;

public abstract class KeyPairGenerator2 {
	private String algorithm;
	
    protected KeyPairGenerator2(String algorithm) {
        this.algorithm = algorithm;
    }

    public static KeyPairGenerator2 getInstance(String algorithm)
	    throws AlgorithmNotFoundException {
		try {
			if (false) {
				// getInstance(String, String)가 선언 없이 던질 수 있는 예외를 잡기 위함
				throw (ProviderNotFoundException) null;
			}
			return getInstance(algorithm, null);
		} catch (ProviderNotFoundException cne) {
			throw new AlgorithmNotFoundException("Internal Error");
		}
	}

	/**
	 * Security2 rethrows lookup failures, including checked ones, without declaring them.
	 */
	public static KeyPairGenerator2 getInstance(String algorithm, String provider) {
		return Security2.createKeyPairGenerator(algorithm, provider);
	}

    public String getAlgorithm() {
    	return algorithm;
    }

    /**
     * Delegates with a new SecureRandom so callers need not supply one.
     */
    public void initialize(int bitLength) {
		SecureRandom r = new SecureRandom();
		initialize(bitLength, r);
    }

    public abstract void initialize(int bitLength, SecureRandom random);

    public void initialize(AlgorithmParameterSpec parameterSpec) throws InvalidAlgorithmParameterException2 {
		SecureRandom r = new SecureRandom();
		initialize(parameterSpec, r);
    }

    public abstract void initialize(AlgorithmParameterSpec parameterSpec, SecureRandom random) throws InvalidAlgorithmParameterException2;

    public abstract KeyPair2 generateKeyPair();
}
