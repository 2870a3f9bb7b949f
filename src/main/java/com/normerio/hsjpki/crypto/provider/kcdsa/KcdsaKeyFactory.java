/*
 * Builds KCDSA key objects from encoded key specifications. A PKCS#8 spec becomes a private key
 * wrapper and an X.509 spec becomes a public key wrapper, and the encoded bytes go straight to the
 * wrapper constructors, which do the parsing. Converting existing keys, or exporting a key back to
 * a spec, is not supported, and both of those methods throw.
 */
package com.normerio.hsjpki.crypto.provider.kcdsa;

import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.KeyFactorySpi;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.provider.wrappers.KcdsaPrivateKeyWrapper;
import com.normerio.hsjpki.crypto.provider.wrappers.KcdsaPublicKeyWrapper;
import com.normerio.hsjpki.crypto.spec.InvalidKeySpecException;
import com.normerio.hsjpki.crypto.spec.KeySpec;
import com.normerio.hsjpki.crypto.spec.PKCS8EncodedKeySpec;
import com.normerio.hsjpki.crypto.spec.X509EncodedKeySpec;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;

public class KcdsaKeyFactory extends KeyFactorySpi {

	@Override
	protected PrivateKey2 generatePrivate(KeySpec keySpec,
			byte[] javaInternalPrivateKey) throws InvalidKeySpecException {
		// Every exception raised in this block is replaced by the single generic invalid-spec
		// exception, including the type-mismatch one just below, so callers never see the more
		// specific message.
		try{
			// 사용자키를 받을 때는 PKCS8EncodedKeySpec이여야 한다.
			if(!(keySpec instanceof PKCS8EncodedKeySpec))
				throw new InvalidKeySpecException("KCDSA 키 명세만 허용됩니다.");
			
			byte[] pkcs8 = ((PKCS8EncodedKeySpec)keySpec).getEncoded();
			
			// The javaInternalPrivateKey bytes are passed along unchanged beside the PKCS#8
			// encoding.
			return new KcdsaPrivateKeyWrapper(pkcs8, javaInternalPrivateKey);
		}catch (Exception e) {
			throw new InvalidKeySpecException("부적당한 키 명세입니다.");
		}
	}

	@Override
	protected Key2 translateKey(Key2 key) throws InvalidKeyException2 {
		throw new InvalidKeyException2("RSAPublicKey와 RSAPrivateKey 타입만 변환할 수 있습니다.");
	}

	

	@Override
	protected PublicKey2 generatePublic(KeySpec keySpec)
			throws InvalidKeySpecException {
		
		// 타입 불일치
		try{
			if(!(keySpec instanceof X509EncodedKeySpec))
				throw new InvalidKeySpecException("KCDSA 키 명세만 허용됩니다.");
			
			byte[] encodedKey = ((X509EncodedKeySpec)keySpec).getEncoded();
			
			return new KcdsaPublicKeyWrapper(encodedKey);
		}catch (ASN1Exception e) {
			throw new InvalidKeySpecException("부적당한 키 명세입니다.");
		}
	}

	@Override
	protected KeySpec getKeySpec(Key2 key, Class keySpecClass)
			throws InvalidKeySpecException {

		throw new InvalidKeySpecException("RSA 키만 변환할 수 있습니다.");
	}

}
