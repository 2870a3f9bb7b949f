/*
 * Turns a password key into a SEED-CBC key and IV and then hands off to the inherited SEED cipher.
 * Each init variant that accepts parameters first settles the PBE parameters held in params, then
 * calls deriveAndInit. Those parameters are taken as given, loaded from a spec, or freshly
 * generated. deriveAndInit hashes the password and salt and keys the superclass. Padding and mode
 * are fixed in the constructor, and the overridden setters ignore later changes.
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
import com.normerio.hsjpki.crypto.provider.cipher.SEED;
import com.normerio.hsjpki.crypto.provider.key.RawSecretKey;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.IvParameterSpec;
import com.normerio.hsjpki.crypto.spec.PBEParamSpec;

import java.security.SecureRandom;

/**
 * KISA pbeWithSHA1AndSEED-CBC: DK = SHA-1 applied c times to (password || salt); the SEED-CBC key
 * is DK[0..15] and the IV the first 16 bytes of SHA-1(DK[16..19]).
 */
public class PBEWithSHA1AndSEED extends SEED {

	/**
	 * 암호화 과정에 필요한 알고리즘 매개변수 (PBE: salt, iteration count)
	 */
	private AlgorithmParameters params;

	public PBEWithSHA1AndSEED() throws PaddingNotFoundException, AlgorithmNotFoundException {
		super();
		// These go to super because this class's own setPadding and setMode do nothing.
		super.setPadding("PKCS5Padding");
		super.setMode("CBC");
		params = AlgorithmParameters.getInstance("PBE", "hsjpki");
	}

	private void deriveAndInit(int opmode, Key2 key) throws InvalidKeyException2 {
		if(key == null || !key.getAlgorithm().equals("PBE") || !key.getFormat().equals("RAW")) {
			throw new InvalidKeyException2("RAW 포맷의 PBEKey 타입이 되어야 합니다.");
		}
		PBEParamSpec spec = (PBEParamSpec)params.getParameterSpec(PBEParamSpec.class);
		byte[] passwd = key.getEncoded();
		byte[] salt = spec.getSalt();
		// The first digest input is the password followed by the salt; for example, an 8-byte
		// password and an 8-byte salt give a 16-byte buffer.
		byte[] dk = new byte[passwd.length + salt.length];
		System.arraycopy(passwd, 0, dk, 0, passwd.length);
		System.arraycopy(salt, 0, dk, passwd.length, salt.length);
		MessageDigest2 sha1 = MessageDigest2.getInstance("SHA-1", "hsjpki");
		for(int i = 0; i < spec.getIterationCount(); i++) {
			dk = sha1.digest(dk);
		}
		// After at least one round, dk is a 20-byte SHA-1 output; with a count of zero or less,
		// the loop never runs and dk keeps the concatenated length.
		if(dk.length != 20) {
			throw new InvalidAlgorithmParameterException2("반복 횟수는 1 이상이 되어야 합니다.");
		}
		// The last four bytes of dk (offsets 16 to 19) are hashed again; only the first 16 bytes
		// of that 20-byte digest become the IV, while dk's first 16 bytes become the key.
		sha1.update(dk, 16, 4);
		byte[] iv = sha1.digest();
		super.init(opmode, new RawSecretKey(dk, 0, 16, "RAW"), new IvParameterSpec(iv, 0, 16), null);
	}

	@Override
	public void init(int opmode, Key2 key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException2 {
		if(params == null || !"PBE".equals(params.getAlgorithm())) {
			throw new InvalidAlgorithmParameterException2("매개변수는 PBEParameters 타입이 되어야 합니다.");
		}
		// The caller's object replaces the held one, so getParameters returns it afterwards.
		this.params = params;
		deriveAndInit(opmode, key);
	}

	@Override
	public void init(int opmode, Key2 key, AlgorithmParameterSpec spec, SecureRandom random) throws InvalidKeyException2 {
		if(spec instanceof PBEParamSpec) {
			// The held parameters object is re-initialized in place from the spec.
			params.init(spec);
		}
		else if(spec instanceof PBEGenParameterSpec) {
			AlgorithmParameterGenerator gen = AlgorithmParameterGenerator.getInstance("PBE", "hsjpki");
			gen.init(spec, random == null ? new SecureRandom() : random);
			params = gen.generateParameters();
		}
		else {
			throw new InvalidAlgorithmParameterException2("매개변수는 PBEParamSpec 또는 PBEGenParameterSpec의 인스턴스가 되어야 합니다.");
		}
		deriveAndInit(opmode, key);
	}

	@Override
	public void init(int opmode, Key2 key, SecureRandom random) throws InvalidKeyException2 {
		// No parameter-free path exists: salt and iteration count must come through another init
		// call.
		throw new InvalidAlgorithmParameterException2("PBE 매개변수가 필요합니다.");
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
