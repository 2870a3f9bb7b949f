/*
 * Runs SEED in CBC mode with PKCS5 padding under a key derived from a password, following PBES2.
 * Each init overload first settles the held parameters object, which is either given, built from a
 * spec or freshly generated, and then calls initWithPbeKey. That method reads salt, count and IV
 * from the parameters and derives a 16-byte key with the provider's PKCS#5 key generator. It then
 * initializes the SEED parent with that key and the IV. The parameters used, including generated
 * ones, stay readable through getParameters, which a decrypting side needs in order to reproduce
 * the key and IV.
 */
package com.normerio.hsjpki.crypto.provider.pbe;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.AlgorithmParameterGenerator;
import com.normerio.hsjpki.crypto.AlgorithmParameters;
import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.KeyGenerator2;
import com.normerio.hsjpki.crypto.PaddingNotFoundException;
import com.normerio.hsjpki.crypto.provider.cipher.SEED;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.InvalidParameterSpecException;
import com.normerio.hsjpki.crypto.spec.IvParameterSpec;
import com.normerio.hsjpki.crypto.spec.PBES2ParamSpec;
import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;

import java.security.SecureRandom;

/**
 * PBES2 방식에서 패스왈드로부터 유도된 키를 이용해서 비밀키 암복호화를
 * 위한 PBE 알고리즘을 구현한 클래스
 */
public class PBES2WithSHAAndSEED extends SEED {

	/**
	 * 암호화 과정에 필요한 알고리즘 매개변수
	 */
	private AlgorithmParameters params;

	/**
	 * PBES2WithSHAAndSEED의 생성자
	 */
	public PBES2WithSHAAndSEED() throws PaddingNotFoundException, AlgorithmNotFoundException {
		super();
		// These calls go through super because this class overrides setMode and setPadding with
		// empty bodies, so outside calls cannot move it off CBC with PKCS5Padding.
		super.setPadding("PKCS5Padding");
		super.setMode("CBC");
		try {
			// A fresh PBES2 parameters object is held from the start so the PBES2ParamSpec branch
			// of init has an object to write into.
			AlgorithmParameters params = AlgorithmParameters.getInstance("PBES2", "hsjpki");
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
	private void initWithPbeKey(int opmode, Key2 key) throws InvalidAlgorithmParameterException2, InvalidKeyException2 {
		KeyGenerator2 keyGen;
		try {
			// The generator is fetched before the key is checked, so a missing PKCS#5 algorithm
			// surfaces as HsjpkiRuntimeException even when the key is also bad.
			keyGen = KeyGenerator2.getInstance("PKCS#5", "hsjpki");
		}
		catch(Exception e) {
			throw new HsjpkiRuntimeException(e.toString());
		}
		// Only a key whose algorithm is PBE and format is RAW passes, and its encoded bytes are
		// used as the password.
		if(key == null || !key.getAlgorithm().equals("PBE") || !key.getFormat().equals("RAW")) {
			throw new InvalidKeyException2("RAW 포맷의 PBEKey 타입이 되어야 합니다.");
		}
		byte[] passwd = key.getEncoded();
		byte[] salt;
		int iterationCount;
		byte[] iv;
		try {
			PBES2ParamSpec spec = (PBES2ParamSpec)params.getParameterSpec(PBES2ParamSpec.class);
			salt = spec.getSalt();
			iterationCount = spec.getIterationCount();
			iv = spec.getIv();
		}
		catch(InvalidParameterSpecException e) {
			throw new InvalidAlgorithmParameterException2(e.getMessage());
		}
		// These are minimum lengths only: 8 bytes of salt and 16 bytes of IV, the SEED block size.
		// Longer values are accepted and passed on whole.
		if(salt.length < 8) {
			throw new InvalidAlgorithmParameterException2("첨가문은 8 바이트 이상의 길이가 되어야 합니다.");
		}
		if(iv.length < 16) {
			throw new InvalidAlgorithmParameterException2("IV는 16 바이트 이상의 길이가 되어야 합니다.");
		}
		// 16바이트 길이의 키를 유도한다
		keyGen.init(new PBEKeyParameterSpec(passwd, salt, iterationCount, 16), null);
		// The IV comes straight from the parameters, not from the derivation, so encryption and
		// decryption must share the same parameters object or its encoding.
		super.init(opmode, keyGen.generateKey(), new IvParameterSpec(iv), null);
	}

	@Override
	public void init(int opmode, Key2 key, AlgorithmParameters params, SecureRandom random) throws InvalidAlgorithmParameterException2, InvalidKeyException2 {
		// Only parameters whose algorithm name is PBES2 are accepted, and they replace the held
		// object, so getParameters later returns the caller's own object.
		if(params != null && "PBES2".equals(params.getAlgorithm())) {
			this.params = params;
		}
		else {
			throw new InvalidAlgorithmParameterException2("매개변수는 PBES2Parameters 타입이 되어야 합니다.");
		}
		initWithPbeKey(opmode, key);
	}

	@Override
	public void init(int opmode, Key2 key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidAlgorithmParameterException2, InvalidKeyException2 {
		if(spec == null) {
			// Without a spec, fresh parameters are generated and the cipher is set up; the
			// derivation after this chain then runs once more on those stored parameters.
			init(opmode, key, random);
		}
		else if(spec instanceof PBES2ParamSpec) {
			try {
				// The spec is written into the currently held parameters object, which may be one
				// a caller passed to an earlier init.
				params.init(spec);
			}
			catch(InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException2("알고리즘 매개변수 설정 오류.");
			}
		}
		else if(spec instanceof PBEGenParameterSpec) {
			try {
				AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance("PBES2", "hsjpki");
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
			throw new InvalidAlgorithmParameterException2("매개변수는 PBES2ParamSpec 또는 PBEGenParameterSpec의 인스턴스가 되어야 합니다.");
		}
		initWithPbeKey(opmode, key);
	}

	@Override
	public void init(int opmode, Key2 key, SecureRandom random) throws InvalidKeyException2 {
		try {
			AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance("PBES2", "hsjpki");
			// Parameters are generated with size 16 and the caller's random. Any failure here or
			// in the derivation, including a bad key, is rethrown as InvalidKeyException2 carrying
			// only the message.
			gen.init(16, random);
			params = gen.generateParameters();
			initWithPbeKey(opmode, key);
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
