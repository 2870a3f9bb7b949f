/*
 * Performs RSA encryption and decryption with OAEP padding over SHA-1, splitting input of any
 * length into modulus-sized blocks. init records the mode, the random source and one RSA key,
 * converted from one of several key forms. doFinal copies the input slice, then runs encryptBlocks
 * in mode 1 and decryptBlocks otherwise. Both paths share getModulusLength, performRsa and mgf1,
 * and mgf1 drives the single digest field, so calls from several threads would interleave on that
 * digest's state. Streaming update, getIV and getBlockSize throw at runtime.
 */
package com.normerio.hsjpki.crypto.provider.rsa;

import com.normerio.hsjpki.crypto.AlgorithmParameters;
import com.normerio.hsjpki.crypto.CipherBase;
import com.normerio.hsjpki.crypto.DataException;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.PaddingException;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.ShortBufferException;
import com.normerio.hsjpki.crypto.keys.DsaKeyParams;
import com.normerio.hsjpki.crypto.keys.KeyParams;
import com.normerio.hsjpki.crypto.provider.md.SHA1;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.RSAPrivateKeySpec;
import com.normerio.hsjpki.crypto.spec.RSAPublicKeySpec;
import com.normerio.hsjpki.pki.exception.ArrayUtils;
import com.normerio.hsjpki.pki.exception.ArrayZeroizer;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;

import java.math.BigInteger;
import java.security.SecureRandom;

public class RSAOAEP  
extends CipherBase
{
  /**
   * SHA-1 instance used only by mgf1; hashLength must equal its output size, because mgf1 copies
   * hashLength bytes out of every digest and the label comparison reads that many bytes.
   */
  private MessageDigest2 digest = null;
  private int hashLength = 20;
  // SHA-1 hash of an empty label
  private byte[] label = { -38, 57, -93, -18, 94, 107, 75, 13, 
    50, 85, -65, -17, -107, 96, 24, -112, -81, -40, 7, 9 };
  private byte[] paramBytes = null;
  private RSAPrivateKey privateKey;
  private RSAPublicKey publicKey;
  private int mode;
  private SecureRandom random;
  private int initFlag = -1;
  
  private static final int OAEP_MODE = 3;
  
  private int paddingMode = 3;
  
  public RSAOAEP()
  {
    this.digest = new SHA1();
  }
  
  @Override
  public int getOutputSize(int inputLen)
  {
    return 0;
  }
  
  @Override
  public int doFinal(byte[] input, int inoffset, int inlen, byte[] output, int outoffset)
    throws DataException, ShortBufferException
  {
    // The whole result is computed first and then copied. Any failure of the copy, such as output
    // having fewer than _output.length bytes after outoffset, is reported as ShortBufferException.
    // The temporary result is zeroized after a successful copy.
    byte[] _output = doFinal(input, inoffset, inlen);
    try
    {
      System.arraycopy(_output, 0, output, outoffset, _output.length);
      ArrayZeroizer.zeroize(_output);
    }
    catch (Exception ex)
    {
      throw new ShortBufferException("결과를 갖기에 버퍼가 너무 작습니다.");
    }
    return _output.length;
  }
  
  @Override
  public AlgorithmParameters getAlgorithmParameters()
  {
    return null;
  }
  
  public int getMode()
  {
    return this.mode;
  }
  
  @Override
  public int getBlockSize()
  {
    throw new RuntimeException("지원되지 않는 메소드입니다.");
  }
  
  @Override
  public int update(byte[] input, int inoffset, int inlen, byte[] output, int outoffset)
  {
    throw new RuntimeException("지원되지 않는 메소드입니다.");
  }
  
  @Override
  public void setPadding(String padding)
    throws PaddingException
  {
    // Only "OAEP" is accepted, in any letter case; paddingMode stays 3 either way.
    if (!padding.equalsIgnoreCase("OAEP")) {
      throw new PaddingException(padding + "은 알 수 없는 패딩입니다.");
    }
    this.paddingMode = 3;
  }
  
  @Override
  public byte[] doFinal(byte[] input, int offset, int len)
    throws DataException
  {
    // The slice is copied so the block routines can work on a zero-based array. A SecureRandom is
    // created on demand only for encryption, because decryption draws no random bytes.
    byte[] tmp = new byte[len];
    System.arraycopy(input, offset, tmp, 0, len);
    if (this.mode == 1)
    {
      if (this.random == null)
      {
        this.random = new SecureRandom();
      }
      return encryptBlocks(tmp);
    }
    return decryptBlocks(tmp);
  }
  
  @Override
  public void init(int mode, Key2 key, AlgorithmParameters param, SecureRandom random)
  {
    // The algorithm parameters are ignored here and in the spec overload, so the hash stays fixed
    // at SHA-1.
    init(mode, key, random);
  }
  
  @Override
  public void init(int mode, Key2 key, AlgorithmParameterSpec param, SecureRandom random)
  {
    init(mode, key, random);
  }
  
  @Override
  public void init(int mode, Key2 key, SecureRandom random)
  {
    try
    {
      // Both key fields are cleared first so that only the key from this call stays set;
      // performRsa and getModulusLength pick whichever one is non-null.
      this.mode = mode;
      this.random = random;
      this.publicKey = null;
      this.privateKey = null;
      try
      {
        // Key forms are tried in order: the concrete RSA key classes, then the key specs, then the
        // parameter interfaces, and finally any generic private or public key, which is rebuilt
        // from its getEncoded() bytes.
        if ((key instanceof RSAPublicKey))
        {
          this.publicKey = ((RSAPublicKey)key);
        }
        else if ((key instanceof RSAPrivateKey))
        {
          this.privateKey = ((RSAPrivateKey)key);
        }
        else
        {
          RSAPrivateKey rsa; 
          if ((key instanceof RSAPrivateKeySpec))
          {
            rsa = new RSAPrivateKey((RSAPrivateKeySpec)key);
            this.privateKey = rsa;
          }
          else if ((key instanceof DsaKeyParams))
          {
            rsa = new RSAPrivateKey((DsaKeyParams)key);
            this.privateKey = rsa;
          }
          else
          {
            RSAPublicKey pubKey; 
            if ((key instanceof RSAPublicKeySpec))
            {
              pubKey = new RSAPublicKey((RSAPublicKeySpec)key);
              this.publicKey = pubKey;
            }
            else if ((key instanceof KeyParams))
            {
              pubKey = new RSAPublicKey((KeyParams)key);
              this.publicKey = pubKey;
            }
            else if ((key instanceof PrivateKey2))
            {
              this.privateKey = new RSAPrivateKey(key.getEncoded(), null);
            }
            else if ((key instanceof PublicKey2))
            {
              pubKey = new RSAPublicKey(key.getEncoded());
              this.publicKey = pubKey;
            }
            else
            {
              throw new InvalidKeyException2("RSA 키가 아닙니다.");
            }
          }
        }
      }
      catch (InvalidKeyException2 ex)
      {
        // InvalidKeyException2 passes through unchanged; any other failure during conversion is
        // wrapped into one, with the cause's text in the message.
        throw ex;
      }
      catch (Exception ex)
      {
        throw new InvalidKeyException2("RSA 키를 초기화할 수 없습니다: " + ex.toString());
      }
      if ((this.paddingMode == 3) && 
        (this.initFlag != -1)) {
        if (this.mode == 1)
        {
          if (this.publicKey != null) {
            throw new InvalidKeyException2("RSAES-OAEP의 암호화는 공개키를 사용해야 합니다.");
          }
        }
        else if (this.privateKey != null) {
          throw new InvalidKeyException2("RSAES-OAEP의 복호화는 개인키를 사용해야 합니다.");
        }
      }
    }
    catch (Throwable thrown)
    {
      throw throwUnchecked(thrown);
    }
  }
  
  @Override
  public void setProvider(String providerName) {}
  
  @Override
  public byte[] getIV()
  {
    throw new RuntimeException("지원되지 않는 메소드입니다.");
  }
  
  @Override
  public byte[] update(byte[] input, int offset, int len)
  {
    throw new RuntimeException("지원되지 않는 메소드입니다.");
  }
  
  private byte[] encryptBlocks(byte[] m)
    throws DataException
  {
    int i = 0;
    
    int messageLen = m.length;
    
    // k is the modulus length in bytes. For a 128-byte (1024-bit) modulus, mLen = 128 - 40 - 2 =
    // 86. A 200-byte message then gives blocks = (200 + 85) / 86 = 3, carrying 86, 86 and 28
    // bytes, and output is 3 * 128 = 384 bytes. An empty message gives zero blocks and an empty
    // result.
    int k = getModulusLength();
    if (k < 41) {
      throw new DataException("모듈러스(modulus)는 적어도 328 비트 이상이어야 합니다.");
    }
    int mLen = k - this.hashLength * 2 - 2;
    int blocks = (messageLen + mLen - 1) / mLen;
    int mPos = 0;
    byte[] M;
    byte[] output = new byte[k * blocks];
    while (i < blocks)
    {
      // The last block takes whatever remains, read from the end of m; in the example that is the
      // final 28 bytes.
      if (i + 1 == blocks)
      {
        mLen = messageLen - mPos;
        M = new byte[mLen];
        System.arraycopy(m, messageLen - mLen, M, 0, mLen);
      }
      else
      {
        M = new byte[mLen];
        System.arraycopy(m, i * mLen, M, 0, mLen);
      }
      // PS_len is 0 for a full block and 128 - 28 - 42 = 58 for the 28-byte tail in the example.
      int PS_len = k - M.length - this.hashLength * 2 - 2;
      
      byte[] EM = new byte[k];
      
      // DB is laid out as label hash (20 bytes), then PS, then one 0x01 byte, then M. Its length
      // is k - 21, which is 107 for k = 128: 20 + 58 + 1 + 28 = 107.
      byte[] DB = new byte[k - this.hashLength - 1];
      byte[] PS;
      if (PS_len != 0)
      {
        PS = new byte[PS_len];
        ByteArrayUtil.fill(PS);
        
        System.arraycopy(PS, 0, DB, this.hashLength, PS_len);
      }
      System.arraycopy(this.label, 0, DB, 0, this.hashLength);
      
      DB[(this.hashLength + PS_len)] = 1;
      
      System.arraycopy(M, 0, DB, this.hashLength + PS_len + 1, M.length);
      
      // A fresh random seed per block masks DB through mgf1, and the masked DB in turn masks the
      // seed. EM = 0x00, then masked seed, then masked DB, giving 1 + 20 + 107 = 128 bytes.
      byte[] seed = new byte[this.hashLength];
      this.random.nextBytes(seed);
      
      byte[] dbMask = mgf1(seed, k - this.hashLength - 1);
      
      byte[] masked1 = new byte[k - this.hashLength - 1];
      ByteArrayUtil.xor(DB, dbMask, masked1);
      
      byte[] seedMask = mgf1(masked1, this.hashLength);
      
      byte[] masked2 = new byte[this.hashLength];
      ByteArrayUtil.xor(seed, seedMask, masked2);
      
      EM[0] = 0;
      System.arraycopy(masked2, 0, EM, 1, this.hashLength);
      System.arraycopy(masked1, 0, EM, this.hashLength + 1, masked1.length);
      
      byte[] ct = performRsa(EM);
      
      ArrayZeroizer.zeroize(EM);
      ArrayZeroizer.zeroize(DB);
      // performRsa drops leading zero bytes, so ct can be shorter than k. It is left-padded with
      // zeros so that every block occupies exactly k bytes and decryptBlocks can split on k.
      if (ct.length < k)
      {
        byte[] en = new byte[k];
        System.arraycopy(ct, 0, en, k - ct.length, ct.length);
        ArrayZeroizer.zeroize(ct);
        System.arraycopy(en, 0, output, i * k, k);
      }
      else
      {
        System.arraycopy(ct, 0, output, i * k, k);
      }
      mPos += mLen;i++;
    }
    return output;
  }
  
  private byte[] decryptBlocks(byte[] c)
    throws DataException
  {
    byte[] result = null;
    
    int totalBytes = c.length;
    
    int modulusLen = getModulusLength();
    // The ciphertext must be a whole number of k-byte blocks. Empty input passes this check with
    // zero blocks, and the method then returns null because result is never assigned.
    if (totalBytes % modulusLen != 0) {
      throw new DataException("암호화된 메시지가 적절한 길이의 옥텟트를 갖지 않습니다.");
    }
    int blocks = totalBytes / modulusLen;
    for (int i = 0; i < blocks; i++)
    {
      byte[] encryptedBlock = new byte[modulusLen];
      System.arraycopy(c, i * modulusLen, encryptedBlock, 0, modulusLen);
      
      encryptedBlock = performRsa(encryptedBlock);
      
      // restore the leading zero octets dropped from the RSA result
      if (encryptedBlock.length > modulusLen) {
        throw new DataException("PKCS #1 v2.0 OAEP 복호화에 오류가 있습니다.");
      }
      // If the RSA result is 127 bytes for k = 128, padLen is 1 and the bytes land at offset 1,
      // leaving temp[0] = 0 as the encoding expects.
      int padLen = modulusLen - encryptedBlock.length;
      byte[] temp = new byte[modulusLen];
      System.arraycopy(encryptedBlock, 0, temp, padLen, encryptedBlock.length);
      encryptedBlock = temp;
      if (encryptedBlock.length < 2 * this.hashLength + 1) {
        throw new DataException("PKCS #1 v2.0 OAEP 복호화한 결과가 부적당합니다.");
      }
      int maskedDBLen = encryptedBlock.length - this.hashLength - 1;
      
      byte[] maskedSeed = new byte[this.hashLength];
      byte[] maskedDB = new byte[maskedDBLen];
      
      System.arraycopy(encryptedBlock, 1, maskedSeed, 0, maskedSeed.length);
      System.arraycopy(encryptedBlock, this.hashLength + 1, maskedDB, 0, maskedDB.length);
      
      // This reverses the encoding steps in the opposite order: seedMask comes from the masked DB,
      // the seed is recovered from it, and then dbMask comes from the seed.
      byte[] seedMask = mgf1(maskedDB, this.hashLength);
      
      byte[] seed = new byte[this.hashLength];
      ByteArrayUtil.xor(maskedSeed, seedMask, seed);
      
      byte[] dbMask = mgf1(seed, maskedDBLen);
      
      byte[] DB = new byte[maskedDBLen];
      ByteArrayUtil.xor(maskedDB, dbMask, DB);
      
      // invalid collects every error through bitwise ORs instead of early exits, so all bytes are
      // examined whatever the error. The checks are a nonzero first byte and any mismatch against
      // the label hash.
      int invalid = encryptedBlock[0] & 0xFF;
      for (int j = 0; j < this.hashLength; j++) {
        invalid |= (DB[j] ^ this.label[j]) & 0xFF;
      }
      int found = 0;
      int oneIndex = 0;
      for (int j = this.hashLength; j < DB.length; j++) {
        int b = DB[j] & 0xFF;
        // For b = 1, (0 - 1) >>> 31 gives isOne = 1; for b = 5, (4 - 1) >>> 31 gives 0. isZero is
        // 1 only for b = 0. first is 1 only at the first 0x01, and -first is then an all-ones
        // mask, so oneIndex takes that j. A byte that is neither 0 nor 1 before the separator
        // marks the block invalid.
        int isOne = ((b ^ 1) - 1) >>> 31;
        int isZero = (b - 1) >>> 31;
        int first = isOne & ~found & 1;
        oneIndex |= -first & j;
        invalid |= ~found & ~isOne & ~isZero & 1;
        found |= isOne;
      }
      // A DB with no 0x01 after the label hash is also invalid.
      invalid |= ~found & 1;
      if (invalid != 0) {
        ArrayZeroizer.zeroize(temp);
        ArrayZeroizer.zeroize(DB);
        throw new DataException("PKCS #1 v2.0 OAEP 복호화에 오류가 있습니다.");
      }
      // The message is everything after the 0x01. With maskedDBLen = 107 and oneIndex = 78, idx =
      // 79 and msgLen = 28.
      int idx = oneIndex + 1;
      int msgLen = maskedDBLen - idx;
      byte[] M = new byte[msgLen];
      System.arraycopy(DB, idx, M, 0, msgLen);
      
      ArrayZeroizer.zeroize(temp);
      ArrayZeroizer.zeroize(DB);
      // Plaintexts of later blocks are appended by growing result with copyOf, so the blocks come
      // back concatenated in order.
      if (result != null) {
        result = ArrayUtils.copyOf(result, result.length + msgLen);
        System.arraycopy(M, 0, result, result.length - msgLen, msgLen);
      }
      else
      {
        result = new byte[msgLen];
        System.arraycopy(M, 0, result, 0, msgLen);
      }
    }
    return result;
  }
  
  private int getModulusLength()
  {
    BigInteger modulus;
    
    // The public key is used when set, otherwise the private key; calling this before init throws
    // NullPointerException.
    if (this.publicKey != null) {
      modulus = this.publicKey.getModulus();
    } else {
      modulus = this.privateKey.getModulus();
    }
    int k = modulus.bitLength();
    // The bit length is rounded up to whole bytes: 1024 bits and 1023 bits both give 128.
    k = (k + 7) / 8;
    return k;
  }
  
  private byte[] performRsa(byte[] m)
  {
    byte[] result = null;
    // Signum 1 reads the bytes as unsigned. toByteArray adds a leading zero byte when the top bit
    // is set, and that byte is stripped here. The result can still be shorter than the modulus,
    // because leading zero bytes of the value are never emitted.
    BigInteger tmp = new BigInteger(1, m);
    
    tmp = this.publicKey != null ? this.publicKey.crypt(tmp) : this.privateKey.crypt(tmp);
    
    result = tmp.toByteArray();
    if (result[0] == 0)
    {
      byte[] tmp2 = new byte[result.length - 1];
      System.arraycopy(result, 1, tmp2, 0, tmp2.length);
      
      result = tmp2;
    }
    return result;
  }
  
  private byte[] mgf1(byte[] seed, int length)
  {
    // Mask output is SHA-1(seed || counter) for counter 0, 1, 2 and so on. Full 20-byte blocks are
    // copied first, then part of one more. For length 107 that means counters 0 to 4 fill 100
    // bytes and counter 5 supplies the last 7. reset() first clears any state left in the shared
    // digest.
    byte[] value = new byte[length];
    byte[] hashed = new byte[this.hashLength];
    this.digest.reset();
    int i = 0;
    for (; i < length / this.hashLength; i++)
    {
      this.digest.update(seed);
      this.digest.update(intToOctets(i));
      hashed = this.digest.digest();
      System.arraycopy(hashed, 0, value, i * this.hashLength, this.hashLength);
    }
    if (i * this.hashLength < length)
    {
      this.digest.update(seed);
      this.digest.update(intToOctets(i));
      hashed = this.digest.digest();
      System.arraycopy(hashed, 0, value, i * this.hashLength, length - i * this.hashLength);
    }
    return value;
  }
  
  private byte[] intToOctets(int data)
  {
    // Big-endian four-byte counter; for example, 5 becomes 00 00 00 05.
    byte[] result = new byte[4];
    result[0] = ((byte)(data >> 24));
    result[1] = ((byte)(data >> 16));
    result[2] = ((byte)(data >> 8));
    result[3] = ((byte)(data >> 0));
    return result;
  }
  
  // rethrows checked key exceptions that the overridden init does not declare
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T
  {
    throw (T) thrown;
  }
}
