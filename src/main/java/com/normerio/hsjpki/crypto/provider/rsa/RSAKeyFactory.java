/*
 * Converts between RSA key objects and key specifications. generatePublic and generatePrivate
 * build RSAPublicKey or RSAPrivateKey from either component specs or encoded bytes, getKeySpec
 * goes the other way, and translateKey rebuilds a key of these classes from its own values. Each
 * method picks its path with instanceof checks in a fixed order, and any input that matches no
 * branch, null included, ends in an exception. Both generate methods turn an InvalidKeyException2
 * from a key constructor into an InvalidKeySpecException with a fixed message.
 */
package com.normerio.hsjpki.crypto.provider.rsa;

import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.KeyFactorySpi;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.keys.ExtendedKeyParams;
import com.normerio.hsjpki.crypto.spec.InvalidKeySpecException;
import com.normerio.hsjpki.crypto.spec.KeySpec;
import com.normerio.hsjpki.crypto.spec.PKCS8EncodedKeySpec;
import com.normerio.hsjpki.crypto.spec.RSAPrivateCrtKeySpec;
import com.normerio.hsjpki.crypto.spec.RSAPrivateKeySpec;
import com.normerio.hsjpki.crypto.spec.RSAPublicKeySpec;
import com.normerio.hsjpki.crypto.spec.X509EncodedKeySpec;

import java.math.BigInteger;

/** 
 * RSA 키를 위한 키팩터리 클래스.
 * {@link RSAPublicKey}를 생성하는 <code>generatePublic</code>와 {@link RSAPrivateKey}를 생성하는
 * <code>generatePrivate</code> 메소드를 구현한다.
 *
 */
public final class RSAKeyFactory extends KeyFactorySpi { 
  
    /**
     * 공개키 바이트정보로부터 {@link RSAPublicKey}를 생성.
     *
     * @param keySpec 키 자원
     * @return RSA공개키
     * @throws InvalidKeySpecException 공개키 예외
     */
    @Override
    protected PublicKey2 generatePublic(KeySpec keySpec) 
        throws InvalidKeySpecException {
        // The try covers both constructors, so a malformed spec or encoding surfaces as
        // InvalidKeySpecException with code 004.
        try {
            if (keySpec instanceof RSAPublicKeySpec)
                return new RSAPublicKey((RSAPublicKeySpec)keySpec);
            if (keySpec instanceof X509EncodedKeySpec)
                return new RSAPublicKey
                    (((X509EncodedKeySpec)keySpec).getEncoded());
            // The exception thrown here is not an InvalidKeyException2, so it passes the catch
            // unchanged and keeps code 003, which marks a wrong spec type rather than bad content.
            throw new InvalidKeySpecException
            ("RSA 키 명세만 허용됩니다.(RSAKeyFactory-003)");
        } catch (InvalidKeyException2 e) {
            throw new InvalidKeySpecException
                ("부적당한 키 명세입니다.(RSAKeyFactory-004)");
        }
    }

    /**
     * 키를 정해진 명세로 변환.
     *
     * @param key 변환할 키
     * @param keySpecCls 변환할 명세(공개키 or 개인키)
     * @return 변환된 키명세
     * @throws InvalidKeySpecException 변환 예외
     */
    @Override
    protected KeySpec getKeySpec(Key2 key, Class keySpecCls)
	throws InvalidKeySpecException {
	if (key instanceof RSAPublicKey) {
            // isAssignableFrom accepts the named spec class or any subclass of it; a null class
            // argument throws NullPointerException here.
            if (RSAPublicKeySpec.class.isAssignableFrom(keySpecCls)) {
                RSAPublicKey pkey = (RSAPublicKey)key;
                // The spec gets the modulus and the getSubgroupOrder value, the same pair that
                // translateKey passes to the two-argument constructor.
                return new RSAPublicKeySpec(pkey.getModulus(), 
                                            pkey.getSubgroupOrder());
            } else if (X509EncodedKeySpec.class.isAssignableFrom(keySpecCls)) {
                return new X509EncodedKeySpec(key.getEncoded());
            } else {
                throw new InvalidKeySpecException
                    ("키를 키 명세로 변환할 수 없습니다.(RSAKeyFactory-005)");
            }
	}
	if (key instanceof RSAPrivateKey) {
            RSAPrivateKey pkey = (RSAPrivateKey)key;
            
            // The CRT spec is tested before RSAPrivateKeySpec so that a request for it returns all
            // eight values instead of only two.
            if (RSAPrivateCrtKeySpec.class.isAssignableFrom(keySpecCls)) {
                // Arguments follow the constructor order: modulus, J, subgroup order, G, Q, seed
                // value, Y, P.
                return new RSAPrivateCrtKeySpec
                    (pkey.getModulus(), 
                     pkey.getJ(), pkey.getSubgroupOrder(), pkey.getG(), 
                     pkey.getQ(), pkey.getSeedValue(), 
                     pkey.getY(), pkey.getP());

            } else if (RSAPrivateKeySpec.class.isAssignableFrom(keySpecCls)) {
                return new RSAPrivateKeySpec(pkey.getModulus(),
                                             pkey.getSubgroupOrder());
            } else if (PKCS8EncodedKeySpec.class.isAssignableFrom(keySpecCls)) {
                return new PKCS8EncodedKeySpec(pkey.getEncoded());
            } else {
		throw new InvalidKeySpecException
                    ("키를 키 명세로 변환할 수 없습니다.(RSAKeyFactory-006)");
            }
	}

	// Reached for any key that is neither RSAPublicKey nor RSAPrivateKey, including a null key.
	throw new InvalidKeySpecException
            ("RSA 키만 변환할 수 있습니다.(RSAKeyFactory-007)");
    }

    /**
     * 개인키 바이트정보로부터 {@link RSAPrivateKey}를 생성.
     *
     * @param keySpec 키 자원
     * @param publicKey 공개키 정보
     * @return RSA개인키
     * @throws InvalidKeySpecException 개인키 예외
     */
    @Override
    protected PrivateKey2 generatePrivate(KeySpec keySpec, byte[] publicKey)
	throws InvalidKeySpecException {
        try {
            if (keySpec instanceof RSAPrivateCrtKeySpec)
                return new RSAPrivateKey((RSAPrivateCrtKeySpec)keySpec);
            if (keySpec instanceof RSAPrivateKeySpec)
                return new RSAPrivateKey((RSAPrivateKeySpec)keySpec);
            // The publicKey bytes are used only on this path; the two component specs ignore them.
            if (keySpec instanceof PKCS8EncodedKeySpec)
                return new RSAPrivateKey
                    (((PKCS8EncodedKeySpec)keySpec).getEncoded(),
                     publicKey);
            // Like code 003, this escapes the catch because it is not an InvalidKeyException2.
            throw new InvalidKeySpecException
            ("RSA 키 명세만 허용됩니다.(RSAKeyFactory-001)");
        } catch (InvalidKeyException2 e) {
            throw new InvalidKeySpecException
                ("부적당한 키 명세입니다.(RSAKeyFactory-002)");
        }

    }
    
    /**
     * RSA 공개키/개인키를 새 키 객체로 변환.
     */
    @Override
    protected Key2 translateKey(Key2 key)
	throws InvalidKeyException2 {

	if (key instanceof RSAPublicKey) {
            RSAPublicKey pkey = (RSAPublicKey)key;
            BigInteger modulus = pkey.getModulus();
            BigInteger subgroupOrder = pkey.getSubgroupOrder();
            return new RSAPublicKey(modulus, subgroupOrder);

	} else if (key instanceof RSAPrivateKey) {
            RSAPrivateKey pkey = (RSAPrivateKey)key;
            BigInteger modulus = pkey.getModulus();
            // The variable is named primeQ but holds the getSubgroupOrder value, which becomes the
            // third argument of the eight-value constructor.
            BigInteger primeQ = pkey.getSubgroupOrder();
            // A private key that does not also implement ExtendedKeyParams is rebuilt from only
            // the modulus and that value, so any other fields are not carried over.
            if (key instanceof ExtendedKeyParams) {
                ExtendedKeyParams pkp = (ExtendedKeyParams)key;
                BigInteger J = pkp.getJ();
                BigInteger G = pkp.getG();
                BigInteger Q = pkp.getQ();
                BigInteger seedValue = pkp.getSeedValue();
                BigInteger Y = pkp.getY();
                BigInteger P = pkp.getP();
                return new RSAPrivateKey(modulus, J, primeQ, G, Q, seedValue, Y, P);
            }
            return new RSAPrivateKey(modulus, primeQ);
        }

	// Any other key type, or a null key, is refused with InvalidKeyException2.
	throw new InvalidKeyException2
            ("RSAPublicKey와 RSAPrivateKey 타입만 변환할 수 있습니다.(RSAKeyFactory-NOT PRI or PUB)");
    }
}
