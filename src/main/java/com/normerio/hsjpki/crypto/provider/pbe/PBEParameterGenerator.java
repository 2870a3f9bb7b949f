package com.normerio.hsjpki.crypto.provider.pbe;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.AlgorithmParameterGeneratorSpi;
import com.normerio.hsjpki.crypto.AlgorithmParameters;
import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.ProviderNotFoundException;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.InvalidParameterSpecException;
import com.normerio.hsjpki.crypto.spec.PBEParamSpec;

import java.security.SecureRandom;

/**
 * 패스왈드 기반 암호화를 위한 알고리즘 매개변수를 생성하는 엔진 클래스
 */
public class PBEParameterGenerator extends AlgorithmParameterGeneratorSpi {

	/**
	 * 첨가문의 길이
	 */
	private int saltLength = 8;

	/**
	 * 반복횟수
	 */
	private int iterationCount = 1000;

	/**
	 * This stays null until init supplies one. generateParameters creates a SecureRandom on
	 * demand, so init may pass null.
	 */
	private SecureRandom random;

	/**
	 * PBEParameterGenerator의 생성자
	 */
	public PBEParameterGenerator() {}

	/**
	 * 설정된 정보를 이용해 알고리즘 매개변수를 생성한다.
	 * 
	 * @return AlgorithmParameters 생성된 알고리즘 매개변수
	 */
	@Override
	protected AlgorithmParameters generateParameters() {
		try {
			if(random == null) {
				random = new SecureRandom();
			}
			// If init was never called, the salt length defaults to 8 bytes and the iteration
			// count to 1000.
			byte[] salt = new byte[saltLength];
			random.nextBytes(salt);
			AlgorithmParameterSpec spec = new PBEParamSpec(salt, iterationCount);
			// Spec and lookup failures are rethrown unchecked because this method declares no
			// exceptions.
			AlgorithmParameters params = AlgorithmParameters.getInstance("PBE", "hsjpki");
			params.init(spec);
			return params;
		}
		catch(InvalidParameterSpecException e) {
			throw new RuntimeException(e.toString());
		}
		catch(AlgorithmNotFoundException e) {
			throw new RuntimeException(e.toString());
		}
		catch(ProviderNotFoundException e) {
			throw new RuntimeException(e.toString());
		}
	}

	@Override
	protected void init(AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException2 {
		// The random is replaced before the spec type is checked, so it changes even when the spec
		// is then rejected.
		this.random = random;
		if(spec instanceof PBEGenParameterSpec) {
			PBEGenParameterSpec pbeSpec = (PBEGenParameterSpec)spec;
			saltLength = pbeSpec.getSaltLength();
			iterationCount = pbeSpec.getIterationCount();
		}
		else {
			throw new InvalidAlgorithmParameterException2("매개변수는 PBEGenParameterSpec의 인스턴스가 되어야 합니다.");
		}
	}

	@Override
	protected void init(int size, SecureRandom random) {
		// Only the salt length changes here. The iteration count set earlier, or 1000, is kept.
		saltLength = size;
		this.random = random;
	}
}
