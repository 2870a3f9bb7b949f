/*
 * Derives key bytes from a password and a salt with the PBKDF2 block scheme. Each output block is
 * the XOR of a chain of HMAC values that starts from the salt followed by the block number. The
 * parameter-spec init takes the password, salt, iteration count and key length from a
 * PBEKeyParameterSpec. generateKey then runs derive and wraps the bytes as a raw secret key. The
 * other two init methods always throw, and the random source is never used.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.ProviderNotFoundException;
import com.normerio.hsjpki.crypto.KeyGeneratorSpi;
import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.provider.key.PBEKey;
import com.normerio.hsjpki.crypto.provider.key.RawSecretKey;
import com.normerio.hsjpki.crypto.provider.pbe.PBEKeyParameterSpec;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.Mac;
import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;

import java.security.SecureRandom;

/**
 * This key generator derives keyLength bytes from a password and a salt with an HMAC. Only
 * init(AlgorithmParameterSpec, SecureRandom) configures it.
 */
public class PBKDF2 extends KeyGeneratorSpi {
  /**
   * Number of bytes used from each HMAC output; derive copies and XORs exactly 20 bytes of each U,
   * so the MAC must return at least that many.
   */
  private int hashLength = 20;
  /**
   * This default and the iteration count below are replaced by every successful parameter-spec
   * init.
   */
  private int keyLength = 32;
  private int iterationCount = 1000;

  private byte[] password;
  private byte[] salt;

  private int ceilDiv(int x, int y) {
    // Rounds up, e.g. ceilDiv(32, 20) = 51 / 20 = 2 and ceilDiv(40, 20) = 59 / 20 = 2.
    return (x + y - 1) / y;
  }

  private byte[] intToBytes(int i) {
    // Big-endian, e.g. 1 becomes 00 00 00 01.
    byte[] barr = new byte[4];
    barr[0] = (byte) (i >>> 24);
    barr[1] = (byte) (i >>> 16);
    barr[2] = (byte) (i >>> 8);
    barr[3] = (byte) (i);
    return barr;
  }

  private byte[] derive() {
    Mac mac;
    try {
      mac = Mac.getInstance("HmacSHA", "hsjpki");
    } catch (AlgorithmNotFoundException e) {
      throw new HsjpkiRuntimeException("hsjpki 제공자의 HMac 구현을 가져올 수 없습니다.");
    } catch (ProviderNotFoundException e) {
      throw new HsjpkiRuntimeException("hsjpki 제공자를 가져올 수 없습니다.");
    }
    // The password bytes become a String in the platform default charset, and this one key is the
    // HMAC key for every call below.
    PBEKey key = new PBEKey(new String(password));
    try {
      mac.init(key);
    } catch (InvalidKeyException2 e) {
      throw new HsjpkiRuntimeException("HmacSHA 초기화가 실패했습니다.");
    }

    // length of the derived key
    int dkLength = keyLength;

    // derive the key block by block
    int l = ceilDiv(dkLength, hashLength); // number of hashLength-byte blocks in the derived key
    // Whole blocks are filled even when keyLength is not a multiple of 20; e.g. keyLength 32 gives
    // 2 blocks, or 40 bytes, of which the last 8 are dropped at the end.
    byte[] derivedKey = new byte[hashLength * l];
    byte[] block = new byte[hashLength];

    // for each hashLength-byte output block
    for (int i = 1; i <= l; i++) {
      // The HMAC input is the salt followed by the 4-byte block number i.
      byte[] input = new byte[salt.length + 4];
      byte[] blockT = intToBytes(i);
      System.arraycopy(salt, 0, input, 0, salt.length);
      System.arraycopy(blockT, 0, input, salt.length, 4);
      // generate U[1]
      byte[] U = mac.doFinal(input);
      // The block starts as U1; with an iteration count of 1 the loop below does not run and the
      // block is just U1.
      System.arraycopy(U, 0, block, 0, hashLength);

      // generate U[2]...U[iterations]
      for (int j = 1; j < iterationCount; j++) {
        // initialize HMAC
        try {
          // The MAC is initialised again with the same key before each chained call, so each U is
          // an HMAC of the previous U alone.
          mac.init(key);
        } catch (InvalidKeyException2 e) {
          throw new HsjpkiRuntimeException("HmacSHA 초기화가 실패했습니다.");
        }
        U = mac.doFinal(U);
        // exclusive-or each output
        for (int k = 0; k < hashLength; k++) {
          block[k] ^= U[k];
        }
      }
      System.arraycopy(block, 0, derivedKey, (i - 1) * hashLength, hashLength);
    }

    // Keeps the first keyLength bytes of the concatenated blocks.
    byte[] dk = new byte[keyLength];
    System.arraycopy(derivedKey, 0, dk, 0, keyLength);
    return dk;
  }

  @Override
  public SecretKey generateKey() {
    // init(AlgorithmParameterSpec, SecureRandom) must have succeeded before this is called.
    if (password == null || salt == null) {
      throw new HsjpkiRuntimeException("PBKDF2가 아직 초기화되지 않았습니다.");
    }
    // Each call derives the key again from the stored parameters, so repeated calls return equal
    // key bytes.
    return new RawSecretKey(derive(), "RAW");
  }

  @Override
  public void init(int keySize, SecureRandom random) {
    // Configuration is only possible through init(AlgorithmParameterSpec, SecureRandom), so this always throws.
    throw new HsjpkiRuntimeException("사용되지 않는 메소드입니다.");
  }

  @Override
  public void init(AlgorithmParameterSpec params, SecureRandom random)
      throws InvalidAlgorithmParameterException2 {
    if (!(params instanceof PBEKeyParameterSpec)) {
      throw new InvalidAlgorithmParameterException2("AlgorithmParameterSpec은 com.normerio.hsjpki.crypto.provider.pbe.PBEKeyParameterSpec의 인스턴스만 가능합니다.");
    }
    PBEKeyParameterSpec pbeParams = (PBEKeyParameterSpec) params;

    // Password and salt are stored before the later checks, so a spec that fails the
    // iteration-count or key-length check still leaves its password and salt in place, next to the
    // previous count and length.
    if ((password = pbeParams.getPassword()) == null) {
      throw new InvalidAlgorithmParameterException2("PBEKeyParameterSpec에 패스워드가 없습니다. ");
    }
    if ((salt = pbeParams.getSalt()) == null) {
      throw new InvalidAlgorithmParameterException2("PBEKeyParameterSpec에 첨가문이 없습니다. ");
    }

    int iterCount = pbeParams.getIterationCount();
    // A count of 1 is accepted and gives a single HMAC per block.
    if (iterCount < 1) {
      throw new InvalidAlgorithmParameterException2("PBEKeyParameterSpec이 적절한 반복회수를 갖고 있지 않습니다. ");
    }
    iterationCount = iterCount;

    int keyLength = pbeParams.getKeyLength();
    if (keyLength < 1) {
      throw new InvalidAlgorithmParameterException2("PBEKeyParameterSpec이 적절한 유도 키 길이를 갖고 있지 않습니다. ");
    }
    this.keyLength = keyLength;
  }

  @Override
  public void init(SecureRandom random) {
    // Always throws; only the parameter-spec init configures this generator.
    throw new HsjpkiRuntimeException("사용되지 않는 메소드입니다.");
  }
}
