/*
 * Static helpers over the hsjpki library and SeedCipher: a symmetric pair that splits one 32-byte
 * key/IV buffer before decrypting or encrypting, RSA public-key encryption, and SHA-1/RSA
 * signature checking. The methods keep no state, so they can be called in any order.
 */
package app.velneren.crypto;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.crypto.NoSuchPaddingException;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Signature;
import com.normerio.hsjpki.crypto.IllegalBlockSizeException;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.GeneralCryptoException;
import com.normerio.hsjpki.process.ProviderConstants;

import pki.crypto.SeedCipher;

public class ServiceCrypto extends ApplicationId
{
	public static byte[] aesDecrypt(byte[] keyIV /* 32 byte */, int size, byte[] data)
			throws Exception {
		// Only a 32-byte keyIV passes; bytes 0 to 15 become the key and bytes 16 to 31 the IV,
		// each 16 bytes long.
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

	public static byte[] encryptByPublicKey(PublicKey2 rsaPub, byte[] plain)
			throws AlgorithmNotFoundException, NoSuchPaddingException,
			InvalidKeyException2, IllegalBlockSizeException, GeneralCryptoException {
		// Cipher2 with the "RSA" transformation is set up in mode 1 with the given public key, and
		// doFinal handles the whole plain array in one call.
		Cipher2 cipher = Cipher2.getInstance("RSA");
		cipher.init(1, rsaPub);

		byte[] retVal = cipher.doFinal(plain);

		return retVal;
	}

	public static byte[] aesEncrypt(byte[] keyIV /* 32 byte */, int size, byte[] data)
			throws Exception {
		// Same 32-byte check and 16/16 split as aesDecrypt, so one buffer serves both directions.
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

	public static boolean verifySignature(PublicKey2 rsaKey, byte[] data,
			byte[] signature) throws InvalidKeyException2,
			GeneralCryptoException {

		// Uses SHA-1/RSA from the library's own provider; data is fed once, then the signature is
		// checked against it.
		Signature sig = Signature.getInstance("SHA-1/RSA",
				ProviderConstants.PROVIDER_NAME);
		sig.initVerify(rsaKey);
		sig.update(data);

		return sig.verify(signature);
	}
}
