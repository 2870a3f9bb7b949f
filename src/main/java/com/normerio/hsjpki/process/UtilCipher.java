package com.normerio.hsjpki.process;

import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.crypto.provider.key.RawSecretKey;
import com.normerio.hsjpki.crypto.spec.IvParameterSpec;
import com.normerio.hsjpki.toolkit.HSJUtil;

/**
 * Block cipher with a fixed key and IV (e.g. SEED/CBC/PKCS5Padding) through the library's
 * provider. Each call starts afresh with the key and IV given to setInfo.
 */
public class UtilCipher {

	private String algorithm;
	private String transformation;
	private byte[] key;
	private byte[] iv;

	public UtilCipher() {
	}

	public void setInfo(String algorithm, String mode, String padding, byte[] key, byte[] iv) {
		this.algorithm = algorithm;
		this.transformation = algorithm + "/" + mode + "/" + padding;
		this.key = key;
		this.iv = iv;
	}

	private byte[] run(int opmode, byte[] data) throws Exception {
		Cipher2 cipher = Cipher2.getInstance(transformation, ProviderConstants.PROVIDER_NAME);
		cipher.init(opmode, new RawSecretKey(key, algorithm), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}

	public byte[] encryptByte2Byte(byte[] data) throws Exception {
		return run(1, data);
	}

	public byte[] decryptByte2Byte(byte[] data) throws Exception {
		return run(2, data);
	}

	/** 암호문을 Base64로 */
	public String encryptByte2B64(byte[] data) throws Exception {
		return HSJUtil.encodeB64(encryptByte2Byte(data));
	}
}
