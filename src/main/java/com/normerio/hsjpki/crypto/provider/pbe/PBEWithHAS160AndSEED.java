/*
 * Runs SEED in CBC mode with PKCS5 padding under a key and IV both derived from a password by
 * repeated HAS160 hashing. Every init overload first settles the held PBE parameters object, which
 * is either given, written from a PBEParamSpec or generated, and then calls deriveAndInit. That
 * method hashes the password followed by the salt iterationCount times and cuts the key and IV
 * from the result. Decryption must reuse the same salt and count, which getParameters exposes
 * after a generated setup.
 */
package com.normerio.hsjpki.crypto.provider.pbe;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.AlgorithmParameterGenerator;
import com.normerio.hsjpki.crypto.AlgorithmParameters;
import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.PaddingNotFoundException;
import com.normerio.hsjpki.crypto.ProviderNotFoundException;
import com.normerio.hsjpki.crypto.provider.cipher.SEED;
import com.normerio.hsjpki.crypto.provider.key.RawSecretKey;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.InvalidParameterSpecException;
import com.normerio.hsjpki.crypto.spec.IvParameterSpec;
import com.normerio.hsjpki.crypto.spec.PBEParamSpec;

import lombok.SneakyThrows;

import java.security.SecureRandom;

/**
 * 패스왈드로부터 유도된 키를 이용해서 비밀키 암복호화를
 * 위한 PBE 알고리즘을 구현한 클래스
 */
public class PBEWithHAS160AndSEED extends SEED {

	/**
	 * 암호화 과정에 필요한 알고리즘 매개변수
	 */
	private AlgorithmParameters params;

	/**
	 * PBEWithHAS160AndSEED의 생성자
	 */
	public PBEWithHAS160AndSEED() throws PaddingNotFoundException, AlgorithmNotFoundException {
		super();
		// These calls go to super because this class's setMode and setPadding do nothing, which
		// keeps CBC with PKCS5Padding fixed.
		super.setPadding("PKCS5Padding");
		super.setMode("CBC");
		try {
			// A PBE parameters object exists from construction so the PBEParamSpec branch of init
			// can write into it.
			AlgorithmParameters params = AlgorithmParameters.getInstance("PBE", "hsjpki");
			this.params = params;
		}
		catch(Exception e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	/**
	 * 주어진 패스왈드 키를 이용해 SEED 대칭키와 초기화벡터를
	 * 유도하고 이것을 이용해 SEED를 초기화 한다.
	 * 
	 * @param opmode 암호화/복호화 지시자
	 * @param key 패스왈드 키
	 */
	@SneakyThrows
	private void deriveAndInit(int opmode, Key2 key){

		// @SneakyThrows lets the checked InvalidKeyException2 and
		// InvalidAlgorithmParameterException2 thrown here escape even through callers that do not
		// declare them, such as init with AlgorithmParameters.
		if(key == null || !key.getAlgorithm().equals("PBE") || !key.getFormat().equals("RAW")) {
			throw new InvalidKeyException2("RAW 포맷의 PBEKey 타입이 되어야 합니다.");
		}
		byte[] passwd = key.getEncoded();
		byte[] salt;
		int iterationCount;
		try {
			// When the held object is PBEParameters, getParameterSpec ignores the requested class
			// and always returns a PBEParamSpec, so this cast holds.
			PBEParamSpec spec = (PBEParamSpec)params.getParameterSpec(PBEParamSpec.class);
			salt = spec.getSalt();
			iterationCount = spec.getIterationCount();
		}
		catch(InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException2(e.getMessage());
		}
		// Only a lower bound of 8 bytes applies to the salt, and nothing here checks the iteration
		// count.
		if(salt.length < 8) {
			throw new InvalidAlgorithmParameterException2("첨가문은 8 바이트 이상의 길이가 되어야 합니다.");
		}

		// 비밀번호와 첨가문을 이어 붙인다
		byte[] tmp = new byte[passwd.length + salt.length];
		System.arraycopy(passwd, 0, tmp, 0, passwd.length);
		System.arraycopy(salt, 0, tmp, passwd.length, salt.length);
		try {
			MessageDigest2 hasher = MessageDigest2.getInstance("HAS160", "hsjpki");
			// Each round hashes the previous result. The first round covers password plus salt,
			// and each later one covers a 20-byte digest. With a count of 0 or less no hashing
			// happens, and tmp stays the raw concatenation.
			for(int i = 0; i < iterationCount; i++) {
				tmp = hasher.digest(tmp);
			}
		}
		catch(AlgorithmNotFoundException e) {
			throw new InvalidKeyException2(e.toString());
		}
		catch(ProviderNotFoundException e) {
			throw new InvalidKeyException2(e.toString());
		}

		// 비밀키와 초기화벡터 설정
		Key2 secreKey = new RawSecretKey(tmp, 0, 16, "RAW");
		// The IV is the 16 bytes from offset 3, bytes 3 to 18. That fits inside a 20-byte HAS160
		// digest, and if the key takes bytes 0 to 15 the two share bytes 3 to 15.
		AlgorithmParameterSpec spec = new IvParameterSpec(tmp, 3, 16);
		super.init(opmode, secreKey, spec, null);
	}

	@Override
	public void init(int opmode, Key2 key, AlgorithmParameters params, java.security.SecureRandom random) 
		throws InvalidAlgorithmParameterException2 {
		// Only parameters named PBE are accepted, and they become the held object that the
		// derivation then reads.
		if(params != null && "PBE".equals(params.getAlgorithm())) {
			this.params = params;
		}
		else {
			throw new InvalidAlgorithmParameterException2("매개변수는 PBEParameters 타입이 되어야 합니다.");
		}
		deriveAndInit(opmode, key);
	}

	@Override
	public void init(int opmode, Key2 key, AlgorithmParameterSpec spec, java.security.SecureRandom random) throws InvalidAlgorithmParameterException2, InvalidKeyException2 {
		if(spec == null) {
			// Without a spec, fresh parameters are generated and the cipher is set up; the
			// derivation after this chain then runs once more on those stored parameters.
			init(opmode, key, random);
		}
		else if(spec instanceof PBEParamSpec) {
			try {
				// The spec is written into the held parameters object, which may be one passed to
				// an earlier init.
				params.init(spec);
			}
			catch(InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException2("알고리즘 매개변수 설정 오류.");
			}
		}
		else if(spec instanceof PBEGenParameterSpec) {
			try {
				AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance("PBE", "hsjpki");
				gen.init(spec);
				params = gen.generateParameters();
			}
			catch(Exception e) {
				// Any failure to get, initialize or run the generator, including a spec it
				// rejects, is reported as InvalidKeyException2.
				throw new InvalidKeyException2("알고리즘 매개변수 설정 오류.");
			}
		}
		else {
			throw new InvalidAlgorithmParameterException2("매개변수는 PBEParameterSpec 또는 PBEGenParameterSpec의 인스턴스가 되어야 합니다.");
		}
		deriveAndInit(opmode, key);
	}

	@Override
	public void init(int opmode, Key2 key, java.security.SecureRandom random) throws InvalidKeyException2 {
		try {
			AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance("PBE", "hsjpki");
			// Size 16 and the caller's random go to the PBE generator. Every failure, from
			// generation or from deriveAndInit, is rethrown as InvalidKeyException2 with only the
			// message.
			gen.init(16, random);
			params = gen.generateParameters();
			deriveAndInit(opmode, key);
		}
		catch(Exception e) {
			throw new InvalidKeyException2(e.getMessage());
		}
	}

	@Override
	public void setMode(String mode) {
	}

	@Override
	public AlgorithmParameters getParameters() {
		return params;
	}

	@Override
	public void setPadding(String padding) {
	}

}
