/*
 * Produces parameter objects holding a fresh random salt, an iteration count and a 16-byte IV.
 * Either init call may first change the salt length and random source, and the spec form also
 * changes the iteration count. generateParameters reads these fields, so an init must come before
 * it for new values to apply.
 */
package com.normerio.hsjpki.crypto.provider.pbe;

import com.normerio.hsjpki.crypto.AlgorithmParameterGeneratorSpi;
import com.normerio.hsjpki.crypto.AlgorithmParameters;
import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.PBES2ParamSpec;

import java.security.SecureRandom;

/**
 * Generates PBES2 parameters (PBKDF2 salt and iteration count, 16-byte SEED-CBC IV).
 * Defaults: an 8-byte salt and 2048 iterations.
 */
public class PBES2ParameterGenerator extends AlgorithmParameterGeneratorSpi {

	private int saltLength = 8;
	private int iterationCount = 2048;
	private SecureRandom random;

	@Override
	protected AlgorithmParameters generateParameters() {
		// A random source is made here when none was supplied, including when an init call passed
		// null.
		if(random == null) {
			random = new SecureRandom();
		}
		byte[] salt = new byte[saltLength];
		// The IV length is fixed at 16 bytes; only the salt length can be configured.
		byte[] iv = new byte[16];
		random.nextBytes(salt);
		random.nextBytes(iv);
		AlgorithmParameters params = AlgorithmParameters.getInstance("PBES2", "hsjpki");
		params.init(new PBES2ParamSpec(salt, iterationCount, iv));
		return params;
	}

	@Override
	protected void init(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException2 {
		if(!(spec instanceof PBEGenParameterSpec)) {
			throw new InvalidAlgorithmParameterException2("매개변수는 PBEGenParameterSpec의 인스턴스가 되어야 합니다.");
		}
		saltLength = ((PBEGenParameterSpec)spec).getSaltLength();
		iterationCount = ((PBEGenParameterSpec)spec).getIterationCount();
		this.random = random;
	}

	/** Sets the salt length in bytes. */
	@Override
	protected void init(int size, SecureRandom random) {
		saltLength = size;
		this.random = random;
	}
}
