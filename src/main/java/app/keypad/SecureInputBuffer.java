/*
 * Holds the digits typed on the keypad, each stored XOR-masked with a random key byte for its
 * position, and turns them into SEED-CBC ciphertext in Base64 on request. One lazily created
 * instance is shared. append masks each digit, removeLast lowers the count, and clear zeroes the
 * buffer and draws new keys. encryptToBase64 unmasks, copies, clears and encrypts, so the input
 * can be read once.
 */
package app.keypad;

import com.normerio.hsjpki.process.UtilCipher;
import com.normerio.hsjpki.toolkit.HSJUtil;
import app.activation.ui.ActivationUtil;

import java.security.SecureRandom;

public class SecureInputBuffer {
	static SecureInputBuffer instance = null;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * At most 256 digits fit; a 257th append without clear throws ArrayIndexOutOfBoundsException.
	 */
	byte[] inputValues = new byte[256];
	static byte[] randomKeys = new byte[256];
	public int inputCount = 0;
	static boolean debug = false;

	private void randomizeKeys() {
		for (int i = 0; i < 256; i++) {
			// nextDouble*1000 % 255 gives 0..254, and 0 is raised to 1, so every key is 1..254 and
			// masking always changes the byte; for example 0.5 gives 500 % 255 = 245.
			int t = (int)(((RANDOM.nextDouble() * 1000.0) % 255.0));
			if (t == 0) {
				t++;
			}

			randomKeys[i] = (byte) t;
		}
	}

	private SecureInputBuffer() {
	}

	public static SecureInputBuffer getInstance() {
		if (instance == null) {
			instance = new SecureInputBuffer();
			instance.randomizeKeys();
		}

		return instance;
	}

	private void unmask() {
		if (debug) {
			try {
				System.out.println("getPlainData SECURE_VALUE=[" + randomKeys.length + " bytes]");
				System.out.println("getPlainData BEFORE_VALUE=[" + inputCount + " bytes]");
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

		for (int i = 0; i < inputCount; i++) {
			inputValues[i] ^= randomKeys[i];
		}

		if (debug) {
			try {
				System.out.println("getPlainData AFTER_VALUE=[" + inputCount + " bytes]");
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}
	}

	String toHex(byte[] buffer) {
		StringBuilder sb = new StringBuilder();
		for (byte d : buffer) {
			sb.append(String.format("%02x ", 0xff & d));
		}

		return sb.toString();
	}

	public void append(int i) {
		byte[] b = ("" + i).getBytes();
		// Stores the first byte of the decimal text, for digits 0-9 its ASCII code, masked: 7
		// becomes '7' (0x37) XOR the key at this position.
		inputValues[inputCount] = (byte) (b[0] ^ randomKeys[inputCount]);
		inputCount++;
	}

	public void clear() {
		for (int i = 0; i < 256; i++) {
			inputValues[i] = 0;
		}
		inputCount = 0;
		randomizeKeys();
	}

	public void removeLast() {
		if (inputCount > 0) {
			// Only the count drops; the next append overwrites that slot with a fresh masked byte.
			inputCount--;
		}
	}

	public String encryptToBase64(byte[] randomKey, byte[] randomIV) {
		ActivationUtil.installProvider();

		if (randomKey == null || randomKey.length != 16) {
			// sneakyThrow throws by itself; the throw keyword only satisfies the compiler.
			throw SecureInputBuffer.<RuntimeException>sneakyThrow(new Exception("KEY not valid."));
		}

		if (randomIV == null || randomIV.length != 16) {
			throw SecureInputBuffer.<RuntimeException>sneakyThrow(new Exception("KEY not valid."));
		}

		if (inputCount < 1) {
			return "";
		}

		// Unmasks in place, takes the plain copy, then clear wipes the buffer and draws new keys
		// before encryption, so a second call returns "".
		unmask();
		String r = "";
		byte[] buff = new byte[inputCount];
		System.arraycopy(inputValues, 0, buff, 0, inputCount);
		clear();
		UtilCipher cipher = new UtilCipher();
		try {
			cipher.setInfo("SEED", "CBC", "PKCS5Padding", randomKey, randomIV);
			byte[] pp = cipher.encryptByte2Byte(buff);
			for (int i = 0; i < buff.length; i++) {
				buff[i] = 0;
			}
			r = HSJUtil.encodeB64(pp);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (debug) {
			try {
				System.out.println("getPlainKeyPadValue AFTER_VALUE=[" + toHex(inputValues) + "]");
			} catch (Exception ee) {
				ee.printStackTrace();
			}
		}

		return r;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	// 검사 예외를 선언 없이 그대로 던진다
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

}
