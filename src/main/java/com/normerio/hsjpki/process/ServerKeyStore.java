package com.normerio.hsjpki.process;

import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.pki.pkcs.EncPrivateKeyInfo;
import com.normerio.hsjpki.pki.pkcs.PrivateKeyInfo;

import java.io.FileInputStream;
import java.io.InputStream;

/**
 * The server's RSA key for the E2E key exchange. The key store is a file holding the server's
 * private key as PKCS#8 DER: plain PrivateKeyInfo when no seed is given, otherwise
 * EncryptedPrivateKeyInfo with the seed as its password.
 */
public class ServerKeyStore {

	private static final ServerKeyStore instance = new ServerKeyStore();

	private Cipher2 rsaCipher;

	public static ServerKeyStore getInstance() {
		return instance;
	}

	public synchronized void configure(String path, String seed) throws Exception {
		PrivateKey2 key;
		InputStream in = new FileInputStream(path);
		try {
			if (seed == null || seed.length() == 0)
				key = PrivateKeyInfo.fromBytes(readAll(in));
			else
				key = new EncPrivateKeyInfo(readAll(in)).decrypt(seed.toCharArray());
		} finally {
			in.close();
		}
		Cipher2 cipher = Cipher2.getInstance("RSA/2/PKCS1Padding", ProviderConstants.PROVIDER_NAME);
		cipher.init(2, key);
		rsaCipher = cipher;
	}

	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return out.toByteArray();
	}

	/** RSA cipher set up to decrypt with the server key; configure() must have run. */
	public Cipher2 getRsaCipher() {
		if (rsaCipher == null)
			throw new IllegalStateException("ServerKeyStore가 설정되지 않았습니다.");
		return rsaCipher;
	}
}
