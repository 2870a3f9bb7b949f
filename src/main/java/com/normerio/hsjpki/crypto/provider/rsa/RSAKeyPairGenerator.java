package com.normerio.hsjpki.crypto.provider.rsa;

import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.KeyPair2;
import com.normerio.hsjpki.crypto.KeyPairGenerator2;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * RSA 키페어 생성 엔터티
 *
 */
public class RSAKeyPairGenerator extends KeyPairGenerator2 {

    /*
     * 기본 키사이즈
     */
    private static final int defaultKeySize = 2048;

    private static final BigInteger one = BigInteger.valueOf (1);
    private static final BigInteger two = BigInteger.valueOf (2);
    private static final BigInteger defaultPublicExponent = BigInteger.valueOf (0x10001);

    private SecureRandom random;
    private int keySize;
    private BigInteger publicExponent;
    private boolean initialized = false;

    /**
     * 생성자
     */
    public RSAKeyPairGenerator() {
	super ("RSA");
    }

    /**
     * KeyPairGenerator 초기화
     *
     * @param keySize 키 사이즈(비트)
     */
    @Override
    public void initialize(int keySize) {
	// A null random makes initializeWithParams create a new SecureRandom.
	this.initialize (keySize, (SecureRandom) null);
    }

    /**
     * KeyPairGenerator 초기화. 다른 <code>initialize</code> 메소드들이 결국은 이 메소드를 호출한다
     *
     * @param keySize 키 사이즈(비트)
     * @param exponent 공개 지수 (null이면 기본값 65537)
     * @param random 시크릿 랜덤 생성기
     */
    public void initializeWithParams(int keySize, BigInteger exponent,
	SecureRandom random) {
	// Every initialize path ends here; generateKeyPair falls back to 2048 bits only when none was
	// called.
	initialized = true;
	if (random == null) {
            try {		
                random = new SecureRandom ();
            } catch (Exception e) {
                throw new RuntimeException (e.toString ());
            }
	}
	this.random = random;
	this.publicExponent = (exponent == null) ? defaultPublicExponent
		: exponent;
	this.keySize = keySize;
    }

    /**
     * KeyPairGenerator 초기화
     *
     * @param keySize 키 사이즈(비트)
     * @param random 시크릿 랜덤 생성기
     */    
    @Override
    public void initialize(int keySize, SecureRandom random) {
	this.initializeWithParams (keySize, null, random);
    }

    /**
     * algorithm parameter를 허용하지 않음
     *
     * @param algParamSpec 사용되지 않은 parameter
     * @param random 시크릿 랜덤 생성기
     */
    @Override
    public void initialize(AlgorithmParameterSpec algParamSpec,
        SecureRandom random) throws InvalidAlgorithmParameterException2 {
	// Size and exponent are the only settings, so every parameter spec is refused, null included.
	throw new InvalidAlgorithmParameterException2
            ("매개변수는 필요하지 않습니다.");
    }

    /**
     * RSA 키페어 생성
     *
     * @return RSA 키페어
     */
    @Override
    public KeyPair2 generateKeyPair() {
	if (!initialized)
            initialize (defaultKeySize);
	// The raised size is stored back, so later calls also use at least 512.
	if (this.keySize < 512)
            this.keySize = 512;
	int adjustedSize = this.keySize;

	RSAPublicKey pub = null;
	boolean found = false;
	// Maps the requested size to a prime length. 512 gives step -2 and 256-bit primes; 1024 gives
	// (1024-769)/256 = 0 and 512-bit primes; 2048 gives 1279/256 = 4 and 1024-bit primes.
	if (adjustedSize >= 1024)
            adjustedSize -= 769;
	else
            adjustedSize -= 1024;

	int step = adjustedSize / 256;
	RSAPrivateKey priv = null;
	// Only the return leaves this loop; rejected pairs are redrawn.
	while (true) {
            int extraBits = step * 128;
            int primeLen = extraBits + 512;
            // Each candidate is a probable prime of exactly primeLen bits, composite with
            // probability at most 2^-40.
            BigInteger first = new BigInteger (primeLen, 40, this.random);
            // The check below needs |p - q| to have at least primeLen - 100 bits, e.g. 412 for
            // 512-bit primes, which also rules out p == q.
            BigInteger second = new BigInteger (primeLen, 40, this.random);
            // 두 소수의 차이가 충분히 클 때만 사용; the product must have all 2 * primeLen bits
            if (first.subtract (second).abs ().bitLength () >= extraBits + 412
                    && first.multiply (second).bitLength () == 2 * primeLen) {
                BigInteger p, q;
                // p is kept as the larger prime; qInv is q^-1 mod p.
                if (first.compareTo (second) < 0) {
                    p = second;
                    q = first;
                } else {
                    p = first;
                    q = second;
                }
                BigInteger p1 = p.subtract (one);
                BigInteger q1 = q.subtract (one);
                BigInteger phi = p1.multiply (q1);

                if (this.publicExponent == null) {
                    this.publicExponent = one;
                    while ((this.publicExponent = this.publicExponent.add (two)).gcd (phi).compareTo (one) != 0) {
                    }
                    found = true;
                } else if (this.publicExponent.gcd (phi).compareTo (one) == 0) {
                    // An exponent sharing a factor with phi has no inverse, so found stays false
                    // and new primes are drawn.
                    found = true;
                }

                if (found) {
                    BigInteger n = p.multiply (q);
                    // dp and dq are D reduced mod p-1 and q-1 for the CRT form.
                    BigInteger D = this.publicExponent.modInverse (phi);
                    BigInteger dp = D.mod (p1);
                    BigInteger dq = D.mod (q1);
                    BigInteger qInv = q.modInverse (p);
                    pub = new RSAPublicKey (n, this.publicExponent);
                    priv = new RSAPrivateKey (n, this.publicExponent, D, p, q, dp, dq, qInv);
                    return new KeyPair2 (pub, priv);
                }
            }
	}
    }
}
