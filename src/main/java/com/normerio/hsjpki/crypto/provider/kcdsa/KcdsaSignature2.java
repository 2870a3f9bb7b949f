/*
 * Computes and checks KCDSA signatures over one shared, stateful message digest. Each init stores
 * the key in keyHolder, derives the public value y and feeds y's bytes into the reset digest, so
 * data from later updates is hashed after that key prefix. sign() finishes the digest into e,
 * draws a random k below q, takes r as the SHA-1 hash of g^k mod p and s as x(k - (r xor e) mod q)
 * mod q, then DER-encodes both. The digest must be set before any init, and an init must come
 * before updates, signing and verification.
 */
package com.normerio.hsjpki.crypto.provider.kcdsa;

import com.normerio.hsjpki.crypto.InvalidParameterException;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.Signature;
import com.normerio.hsjpki.crypto.SignatureException;
import com.normerio.hsjpki.crypto.provider.md.SHA1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.toolkit.HSJUtil;

import java.math.BigInteger;
import java.security.SecureRandom;

/**
 * 
 * <pre>
 * KCDSA의 기본동작을 정의한다.
 * </pre>
 *
 */
public class KcdsaSignature2 extends Signature implements KcdsaSigner{

	
	/**
	 * Nonce source, which only the signing init paths create.
	 */
	SecureRandom random;
	private AlgorithmID algorithmId;
	
	/**
	 * Holds a KcdsaPrivateKey after a signing init and a KcdsaPublicKey after a verifying one, and
	 * methods cast it to match.
	 */
	KeyHolder keyHolder;
	protected MessageDigest2 digest;
	/**
	 * Key prefix that is fed into the digest at init and again after each sign().
	 */
	private byte[] paddedKey;
	private byte[] lastInput;

	private KcdsaSignature2(){
		super("KCDSA Signature");
	}
	
	protected KcdsaSignature2(AlgorithmID id){
		super(id.getOidNumber()+"/RSA");
		algorithmId = id;
	}

	@Override
	protected Object getParameter(String param) {
		throw new InvalidParameterException("부적당한 매개변수입니다.");
	}

	
	@Override
	protected void initWithKey(PrivateKey2 privateKey) {
		random = new SecureRandom();
		KcdsaPrivateKey pk = (KcdsaPrivateKey)(keyHolder = (KcdsaPrivateKey)privateKey);
		java.math.BigInteger x = pk.getPrivateValue();
		            
		java.math.BigInteger key_P = keyHolder.getParams().getPrime();
		java.math.BigInteger key_Q = keyHolder.getParams().getSubgroupOrder();
		java.math.BigInteger key_G = keyHolder.getParams().getGenerator();                
		
		System.out.println("key_P:"+key_P);
		System.out.println("key_Q:"+key_Q);
		System.out.println("key_G:"+key_G);

		// The hex round-trip keeps the value of x^-1 mod q, which is the exponent for y = g^(x^-1)
		// mod p.
		BigInteger tempBigInt = new BigInteger(x.modInverse(key_Q).toString(16), 16);
		java.math.BigInteger calcY = key_G.modPow(tempBigInt, key_P);

		byte[] byteY = toUnsignedBytes(calcY);
		
		try {
			System.out.println("calcY  : ["+HSJUtil.bin2str(byteY)+"]");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Keeps the low 512 bits of y; once the sign byte is dropped, byteZ is at most 64 bytes
		// and may be shorter, because leading zeros are not restored here.
		java.math.BigInteger kcdsaZ = calcY.mod(new BigInteger("2").pow(512));
		byte[] byteZ = toUnsignedBytes(kcdsaZ);
		System.out.println("byteZ length="+byteZ.length);
		paddedKey = byteZ;
		digest.reset();
		digest.update(byteZ, 0, byteZ.length);		
	}


	@Override
	protected void setParameter(String param, Object value) {
		throw new InvalidParameterException("부적당한 매개변수입니다.");
	}

	@Override
	public void initEngine(boolean sign, Object key) {
		BigInteger y;
		if(sign){
			random = new SecureRandom();
			KcdsaPrivateKey pk = (KcdsaPrivateKey)key;
			keyHolder = pk;
			BigInteger t = pk.getPrivateValue();
			BigInteger q = keyHolder.getParams().getSubgroupOrder();
			
			java.math.BigInteger reverse = t.modInverse(q);
			java.math.BigInteger x = new BigInteger(reverse.toString(16), 16);
			
			y= keyHolder.getParams().getGenerator().modPow(x, keyHolder.getParams().getPrime());
			
			
		}else{
			KcdsaPublicKey pk = (KcdsaPublicKey)key;
			keyHolder = pk;
			y = pk.getY();
		}

		
		byte[] byteY = toUnsignedBytes(y);

        // Fits y into exactly 64 bytes: a shorter y is right-aligned after zero bytes (60 bytes
        // gives dstOfs 4), and a longer one keeps only its last 64 bytes (128 bytes gives srcOfs
        // 64).
        paddedKey = new byte[64];
        int srcOfs = (byteY.length <= 64) ? 0 : byteY.length - 64;
        int dstOfs = (byteY.length <= 64) ? 64 - byteY.length : 0;
        int len = (byteY.length <= 64) ? byteY.length : 64;
        System.arraycopy(byteY, srcOfs, paddedKey, dstOfs, len);
        digest.reset();
        digest.update(paddedKey, 0, paddedKey.length);
		
	}

	@Override
	public boolean verifySignature(byte[] sig_r, byte[] sig_s, BigInteger z) {
		KcdsaParameters dsaParms = keyHolder.getParams();
		BigInteger zero = BigInteger.valueOf(0L);
        // Returns false before any hashing unless sig_s has the digest length, with one leading
        // zero byte discounted, and z lies in 1..q-1.
        if(unpaddedLength(sig_s, digest.getDigestLength()) != digest.getDigestLength())
            return false;
        if(zero.compareTo(z) >= 0 || dsaParms.getSubgroupOrder().compareTo(z) <= 0)
        {
            return false;
        } else
        {
            BigInteger s = new BigInteger(1, sig_s);
            // hashToInteger and computeXorHash both continue the shared digest, so their values
            // depend on what init and earlier updates left in it.
            BigInteger w = hashToInteger(sig_r);
            BigInteger wFactor = computeXorHash(s, w, dsaParms);
            BigInteger rFactor = recoverR(((KcdsaPublicKey)keyHolder).getY(), z, wFactor, dsaParms);
            return checkHash(rFactor, s);
        }
	}

	
	private BigInteger computeXorHash(BigInteger r, BigInteger m, KcdsaParameters dsaParms)
    {
        byte messageBytes[] = toUnsignedBytes(m);
        digest.update(messageBytes);
        byte hash[] = digest.finishDigest();
        // r is sized to the hash length so the XOR pairs two equal-length arrays byte by byte; the
        // result is read as a positive number and reduced mod q.
        byte rBytes[] = toFixedBytes(hash.length, r);
        try {
        	System.out.println("TOBESIGN:["+HSJUtil.bin2str(hash)+"]");
        } catch (Exception e) {
        	e.printStackTrace();
        }
        int len = hash.length;
        byte result[] = new byte[len];
        for(int i = 0; i < len; i++)
            result[i] = (byte)(hash[i] ^ rBytes[i]);

        BigInteger sig_w = new BigInteger(1, result);
        return sig_w.mod(dsaParms.getSubgroupOrder());
    }

	private BigInteger computeR(BigInteger k, KcdsaParameters dsaParms)
    {
        BigInteger R_mod_p = dsaParms.getGenerator().modPow(k, dsaParms.getPrime());
        // g^k mod p is written at the byte length of p without its sign byte (256 for a 2048-bit
        // p), which keeps leading zeros. It is then hashed with a fresh SHA-1 instance, separate
        // from the shared digest.
        byte trimBytes[] = toFixedBytes(magnitudeLength(dsaParms.getPrime().abs().toByteArray()), R_mod_p);
        MessageDigest2 messageDigest = new SHA1();
        byte rBytes[] = messageDigest.digest(trimBytes);     
        return new BigInteger(1, rBytes);
    }

	private BigInteger computeS(BigInteger k, BigInteger r, BigInteger privateKeyX, KcdsaParameters dsaParms)
    {
        BigInteger retVal = k.subtract(r);
        // BigInteger.mod keeps the result in 0..q-1 even when k - r is negative.
        return privateKeyX.multiply(retVal).mod(dsaParms.getSubgroupOrder());
    }

	
	private int unpaddedLength(byte data[], int paramLength)
    {
        // Discounts one leading zero only when data is exactly one byte longer than paramLength:
        // 21 bytes starting with 0, checked against 20, gives 20.
        if(data.length - 1 == paramLength && data[0] == 0 && data[1] >= -128)
            return data.length - 1;
        return data.length;
    }
	
	private boolean checkHash(BigInteger r, BigInteger sig_r)
    {
        byte rData[] = toUnsignedBytes(r);
        // The digest is reset first so this hash covers only the bytes of r.
        digest.reset();
        byte r_tmp[] = digest.digest(rData);
        BigInteger message_r = new BigInteger(1, r_tmp);
        return message_r.equals(sig_r);

    }
	
	private byte[] toUnsignedBytes(BigInteger bi)
    {
        byte bytes[] = bi.toByteArray();
        // Drops the 0x00 sign byte that toByteArray adds, so 200 encodes as 00 C8 and comes back
        // as C8.
        if(bytes[0] == 0 && bytes[1] >= -128)
        {
            byte newBytes[] = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, newBytes, 0, bytes.length - 1);
            return newBytes;
        } else
        {
            return bytes;
        }
    }
	
	/**
	 * 음수를 방지하기 위해 bit_len+1의 길이가 아닌 bitlength/8과 길이를 맞추어야 한다.
	 * bitLength가 224일경우 byte[]길이는 bitLength/8+1=29가 아닌 28로 고정되어야 한다.
	 */
	private byte[] toFixedBytes(int size, BigInteger bi){
		
		int count ;
		
		byte [] data = toUnsignedBytes(bi);
		byte [] out = new byte[size];
		
		count = magnitudeLength(data);
		// A shorter magnitude is right-aligned in a zeroed array, so 27 bytes at size 28 leave
		// out[0] as 0; when the lengths are equal, the bytes are returned as they are.
		if(size!=count){
			if(size>count){
				System.arraycopy(data, data.length-count, out, size-count, count);
			}
			data = out;
		}
		
		return data;
	}
	
	private int magnitudeLength(byte[] nByte){
		int result;
		
		if(nByte[0] == 0 && nByte[1] >= -128)
			result = nByte.length - 1;
		else
			result = nByte.length;
		
		return result;
	}
	
	private BigInteger recoverR(BigInteger y, BigInteger z, BigInteger w, KcdsaParameters dsaParms)
    {
        BigInteger tmp = y.modPow(z, dsaParms.getPrime());
        BigInteger valueAfterModMul = tmp.multiply(dsaParms.getGenerator().modPow(w, dsaParms.getPrime()));
        // The product of two values below p can reach p^2, so this remainder brings it back below
        // p.
        BigInteger rValueMOD = valueAfterModMul.remainder(dsaParms.getPrime());
        byte r_not[] = toFixedBytes(magnitudeLength(dsaParms.getPrime().abs().toByteArray()), rValueMOD);        
        return new BigInteger(r_not);
    }
	
	@Override
	protected byte[] sign() throws SignatureException {
		// The self test hashes with its own SHA-1 instances and leaves the shared digest as it
		// was, but it does draw from random.
		selfTestSign();
		KcdsaPrivateKey keyX = (KcdsaPrivateKey) keyHolder;
		BigInteger x = keyX.getPrivateValue();
		BigInteger Q = keyHolder.getParams().getSubgroupOrder();
		KcdsaParameters key = keyHolder.getParams();
		int bitLength = Q.bitLength();
		
		// e covers the key prefix plus all data fed in since init.
		BigInteger e = new BigInteger(1, digest.finishDigest());
		BigInteger m = new BigInteger(1, lastInput != null ? lastInput : new byte[0]);
		BigInteger k;
		// Each bitLength-bit draw lies in 0..2^bitLength-1, and draws of q or more are retried, so
		// k is uniform below q; an s of zero restarts the whole draw.
		do{
			do{
				k = new BigInteger(bitLength, random);
			}while(k.compareTo(Q) >= 0);
			
			BigInteger r = computeR(k,key);
			
			// e is already h(z || M); w = r xor e, not hashed once more
			BigInteger w = r.xor(e).mod(Q);
			
			BigInteger s = computeS(k, w, x, key);
			if(s.compareTo(BigInteger.valueOf(0L)) != 0){
				// Feeding the key prefix back in lets the next message hashed here start with it
				// again.
				digest.update(paddedKey, 0, paddedKey.length);
				// The result is encoded as SEQUENCE { BIT STRING r, INTEGER s }.
				SignatureValue val = new SignatureValue(toUnsignedBytes(r), s);
				try {
					return val.toAsn1().getEncoded();
				} catch (ASN1Exception e1) {
					e1.printStackTrace();
					throw new SignatureException("KCDSASigatureValue encoding.");
				}
			}
		}while(true);
	}
	
	
	@Override
	protected boolean verifyDefault(byte[] signature) {
		return false;
	}

	@Override
	public Object[] signHash(byte[] digestedMessage) {
		KcdsaParameters dsaParms = keyHolder.getParams();
		// The given hash is fed through the shared digest once more, so z also depends on the
		// digest's earlier contents. The k loop matches sign(), but this method returns the bytes
		// of r and the value s without encoding them.
		BigInteger z = hashToInteger(digestedMessage);
		int bitLength = dsaParms.getSubgroupOrder().bitLength();
        BigInteger k;
        do
        {
            do
                k = new BigInteger(bitLength, random);
            while(k.compareTo(dsaParms.getSubgroupOrder()) >= 0);
            BigInteger r = computeR(k, dsaParms);
            BigInteger w = r.xor(z).mod(dsaParms.getSubgroupOrder());
            BigInteger s = computeS(k, w, ((KcdsaPrivateKey)keyHolder).getPrivateValue(), dsaParms);
            if(s.compareTo(BigInteger.valueOf(0L)) != 0)
            {
            	return new Object []{toUnsignedBytes(r), s};
            }
        } while(true);
	}
	
	private BigInteger hashToInteger(byte[] message)
    {
        // Continues the digest rather than resetting it.
        digest.update(message);
        return new BigInteger(1, digest.finishDigest());
    }

	@Override
	protected void updateByte(byte b) {
		digest.updateByte(b);		
		System.out.println("enginUpdate byte");
	}
	
	@Override
	protected void initPublicKey(PublicKey2 publicKey) {
		KcdsaPublicKey pk = (KcdsaPublicKey)(keyHolder = (KcdsaPublicKey)publicKey);
		BigInteger y = pk.getY();

		byte[] byteY = toUnsignedBytes(y);

        paddedKey = new byte[64];
        int srcOfs = (byteY.length <= 64) ? 0 : byteY.length - 64;
        int dstOfs = (byteY.length <= 64) ? 64 - byteY.length : 0;
        int len = (byteY.length <= 64) ? byteY.length : 64;
        System.arraycopy(byteY, srcOfs, paddedKey, dstOfs, len);
        digest.reset();
        digest.update(paddedKey, 0, paddedKey.length);		
	}

	@Override
	protected void updateBytes(byte[] data, int off, int len){
		digest.update(data, off, len);
		System.out.println("enginUpdate b,off,len:"+len);
		lastInput = data;
	}
	
	/**
	 * Prints a signature over the fixed text "tobesign" and returns nothing. random must already
	 * exist, which only the signing init paths ensure.
	 */
	protected void selfTestSign(){
		KcdsaPrivateKey keyX = (KcdsaPrivateKey) keyHolder;
		
		MessageDigest2 md = new SHA1();
		
		SHA1 messageDigest = new SHA1();
		String testVal = "tobesign";
		byte[] inByte = testVal.getBytes();
		byte[] digestedMessage =  messageDigest.digest(inByte);
		int len_of_s = digestedMessage.length;
		
		BigInteger x = keyX.getPrivateValue();
		BigInteger p = keyHolder.getParams().getPrime();
		BigInteger Q = keyHolder.getParams().getSubgroupOrder();
		BigInteger g = keyHolder.getParams().getGenerator();
		
		int bitLength = Q.bitLength();
		
		BigInteger k;
		do{
			k = new BigInteger(bitLength, random);
		}while(k.compareTo(Q) >= 0);
		
		byte[] byteG = toUnsignedBytes(g.modPow(k, p));
		byte[] e = md.digest(byteG);
		new BigInteger(1, e);
		
		// 20 is the SHA-1 output length, so the XOR covers both hashes in full.
		for(int i = 0; i < 20 ; i++){
			e[i] = (byte)(e[i] ^ digestedMessage[i]);
		}
		
		// Uses the same s = x(k - w) mod q form as computeS, with w = e mod q.
		BigInteger s = x.multiply(k.subtract(new BigInteger(1, e).mod(Q))).mod(Q);
		
		SignatureValue val = new SignatureValue(e, s);
		try {
			byte[] test = val.toAsn1().getEncoded();
			System.out.println("MYSIG:["+HSJUtil.bin2str(test)+"]");
		} catch (Exception e2) {
			e2.printStackTrace();
		}
	}
	
}
