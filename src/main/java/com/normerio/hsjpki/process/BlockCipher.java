package com.normerio.hsjpki.process;

/**
 * A block cipher with PKCS#5 padding set up once per message: init(1 = encrypt / 2 = decrypt,
 * key, iv), then doFinal.
 */
public class BlockCipher {

	private final String algorithm;
	private final String mode;
	private final UtilCipher cipher = new UtilCipher();
	private int opmode;

	public BlockCipher(String algorithm, String mode) {
		this.algorithm = algorithm;
		this.mode = mode;
	}

	public void init(int opmode, byte[] key, byte[] iv) {
		this.opmode = opmode;
		cipher.setInfo(algorithm, mode, "PKCS5Padding", key, iv);
	}

	public byte[] doFinal(byte[] data) throws Exception {
		return opmode == 1 ? cipher.encryptByte2Byte(data) : cipher.decryptByte2Byte(data);
	}
}
