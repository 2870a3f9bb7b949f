package app.velneren.crypto;

import com.normerio.hsjpki.crypto.af;
import com.normerio.hsjpki.crypto.ag;
import com.normerio.hsjpki.crypto.aj;
import com.normerio.hsjpki.crypto.ak;
import com.normerio.hsjpki.crypto.al;
import com.normerio.hsjpki.crypto.d_2;
import com.normerio.hsjpki.crypto.e_2;
import com.normerio.hsjpki.crypto.h;
import com.normerio.hsjpki.crypto.y;

import pki.crypto.SeedCipher;

public class ServiceCrypto extends ApplicationId
{
	public static byte[] aesDecrypt(byte[] keyIV /* 32 byte */, int size, byte[] data)
			throws Exception {
		if (keyIV.length != 32)
			throw new Exception(String.format("Key/IV length error(size:%d",
					keyIV.length));

		byte key[] = new byte[16];
		byte iv[] = new byte[16];

		System.arraycopy(keyIV, 0, key, 0, 16);
		System.arraycopy(keyIV, 16, iv, 0, 16);

		SeedCipher sc = new SeedCipher();
		byte[] enc = sc.decrypt(data, key, iv);

		return enc;
	}

	public static byte[] encryptByPublicKey(e_2 rsaPub, byte[] plain)
			throws af, aj,
			d_2, h, y {
		ag cipher = ag.a("RSA");
		cipher.a(1, rsaPub);

		byte[] retVal = cipher.a(plain);

		return retVal;
	}

	public static byte[] aesEncrypt(byte[] keyIV /* 32 byte */, int size, byte[] data)
			throws Exception {
		if (keyIV.length != 32)
			throw new Exception(String.format("Key/IV length error(size:%d",
					keyIV.length));

		byte key[] = new byte[16];
		byte iv[] = new byte[16];

		System.arraycopy(keyIV, 0, key, 0, 16);
		System.arraycopy(keyIV, 16, iv, 0, 16);

		SeedCipher sc = new SeedCipher();
		byte[] enc = sc.encrypt(data, key, iv);

		return enc;
	}

	public static boolean verifySignature(e_2 rsaKey, byte[] data,
			byte[] signature) throws ak,
			y {

		al sig = al.a("SHA-1/RSA",
				com.normerio.hsjpki.process.h.e);
		sig.a(rsaKey);
		sig.a(data);

		return sig.if__6(signature);
	}
}
