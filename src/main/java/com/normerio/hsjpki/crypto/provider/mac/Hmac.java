package com.normerio.hsjpki.crypto.provider.mac;

import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.MacSpi;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;

/**
 * HMAC built on an injected digest with a fixed 64-byte block. The digest object carries the
 * running inner hash from engineInit until engineDoFinal.
 */
public class Hmac extends MacSpi {

	private String algorithmName;
	
    private int digestLength;
    
    private MessageDigest2 digest;
    
    private byte[] key;

    /** K0 XOR ipad, fed again after every MAC so the next one starts keyed. */
    private byte[] ipad;
    
	private static final int blockSize = 64;
		
	public Hmac(MessageDigest2 digest) {
		this.digest = digest;
		this.algorithmName = digest.getAlgorithm();
		this.digestLength = this.digest.getDigestLength();
		this.key = new byte[blockSize];

	}

	@Override
	public byte[] engineDoFinal() {
    	// [4] H((K0 XOR opad) || H((K0 XOR ipad) || text))
		if(this.key == null) {
			throw new IllegalStateException(algorithmName + " 키가 설정되지 않았습니다.");
		}
    	
    	// The inner hash must be finished first, because the outer pass below reuses the same
    	// digest object.
    	byte[] tmp = digest.digest(); // [3] H((K0 XOR ipad) || text)
                
        // opad = the byte 0x5C repeated blockSize times
        byte[] opad = new byte[blockSize];
        
    	// Bytes past the stored key length take the bare pad value. A 20-byte key gives 20 mixed
    	// bytes, then 44 bytes of 0x5C.
    	for(int i = 0; i < this.key.length; i++) {
    		opad[i] = (byte) (this.key[i] ^ 0x5C); // [2] K0 XOR opad
    	}
    	
     	for(int i = this.key.length; i < blockSize; i++) {
    		opad[i] = (byte) 0x5C; // [2] K0 XOR opad
    	}
    	
    	digest.update(opad);
        
        byte[] mac = digest.digest(tmp);
        digest.update(ipad);
        return mac;
    }

    @Override
    public void engineUpdate(byte b) {
    	if(this.key == null) {
			throw new IllegalStateException(algorithmName + " 키가 설정되지 않았습니다.");
		}
    	
    	digest.update(b);        
    }

    @Override
    public void engineUpdate(byte[] bytes, int off, int len) {
    	if(this.key == null) {
			throw new IllegalStateException(algorithmName + " 키가 설정되지 않았습니다.");
		}
    	
    	digest.update(bytes, off, len);        
    }

    @Override
    public void engineReset() {
    	digest.reset();
    	// The key is kept: the digest starts again from the inner-padded key.
    	if (ipad != null) {
    		digest.update(ipad);
    	}
    }

    @Override
    public int engineGetMacLength() {
        return digestLength;
    }

	@Override
	public void engineInit(Key2 key, AlgorithmParameterSpec params) {
    	// [1] H(K XOR ipad || text))
    	if(this.key != null) {
    		// The constructor leaves a non-null placeholder key, so even the first init resets the
    		// digest.
    		digest.reset(); // 이전의 전계산을 없앤다.
    	}
    	
    	byte[] temp = key.getEncoded();
    	// A key longer than 64 bytes is replaced by its hash. For example, a 100-byte key shrinks
    	// to the digest length.
    	if(temp.length > blockSize) {
    		this.key = digest.digest(temp); // [0] K0 = H(K), L > B
    	} else {
    		this.key = temp.clone(); // [0] K0 = K, L <= B
    	}
    	
        // ipad = the byte 0x36 repeated B times
    	ipad = new byte[blockSize];
    	
    	for(int i = 0; i < this.key.length; i++) {
    		ipad[i] = (byte) (this.key[i] ^ 0x36); // [1] K0 XOR ipad
    	}

    	for(int i = this.key.length; i < blockSize; i++) {
    		ipad[i] = (byte) 0x36; // [1] K0 XOR ipad
    	}
    	    	
    	// Feeding the inner-padded key primes the digest, so every later update hashes text after
    	// it.
    	digest.update(ipad);
               	
    }
	
}
