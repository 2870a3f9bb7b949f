/*
 * Describes one recipient of enveloped content: who the recipient is (an issuer and serial number
 * taken from a certificate), which algorithm wraps the symmetric content key, and the wrapped key
 * bytes. A sender builds it from a certificate, calls encrypt with the content key, and toAsn1
 * then writes the four-field SEQUENCE. A receiver builds it from ASN.1 through fromAsn1 and calls
 * decrypt with its private key to get the content key back as a raw secret key.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.ProviderNotFoundException;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.certificate.X509Certificate2;
import com.normerio.hsjpki.crypto.provider.key.RawSecretKey;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Structure;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.math.BigInteger;

// 수신자 : 여러 명 존재
public class RecipientInfo implements ASN1Structure {
  /**
   * Only fromAsn1 assigns this, so instances built by the other constructors encode version 0.
   */
  private int version;
  private IssuerAndSerialNumber issuerAndSerialNumber;
  private AlgorithmID keyEncryptionAlgorithm;
  private byte[] encryptedKey;

  /**
   * Only the certificate constructor sets this key, and encrypt needs it; after the other
   * constructors it stays null.
   */
  private PublicKey2 publicKey;

  public RecipientInfo() {}

  // publicKey 의 주인인 X509Certificate 의 issuer 와 serial 을 가져온다.
  // 이때, 암호화 알고리즘 ID를 지정한다.
  public RecipientInfo(X509Certificate2 cert, AlgorithmID algorithmID) throws AlgorithmNotFoundException {
    publicKey = cert.getPublicKey();
    issuerAndSerialNumber = new IssuerAndSerialNumber(cert);

    keyEncryptionAlgorithm = algorithmID;
    // Only rsaEncryption is accepted here, while decrypt also accepts rsaAlgorithm, so a parsed
    // entry may carry an algorithm this constructor would reject.
    if (!keyEncryptionAlgorithm.equals(AlgorithmID.rsaEncryption))
      throw new AlgorithmNotFoundException(
          keyEncryptionAlgorithm.getOidNumber() + "는(은) 알 수 없는 키 암호화 알고리즘입니다.");
  }

  public RecipientInfo(ASN1 asn) {
    fromAsn1(asn);
  }

  public RecipientInfo(IssuerAndSerialNumber iasn, AlgorithmID keyEncAlg, byte[] encKey) {
    this.issuerAndSerialNumber = iasn;
    this.keyEncryptionAlgorithm = keyEncAlg;
    this.encryptedKey = encKey;
  }

  public IssuerAndSerialNumber getIssuerAndSerialNumber() {
    return issuerAndSerialNumber;
  }

  public AlgorithmID getKeyEncryptionAlgorithm() {
    return keyEncryptionAlgorithm;
  }

  public byte[] getEncryptedKey() {
    return encryptedKey;
  }

  public int getVersion() {
    return version;
  }

  /**
   * Unwraps encryptedKey with the private key using RSA with PKCS#1 padding and returns the
   * resulting bytes as a RawSecretKey tagged RAW.
   */
  public SecretKey decrypt(PrivateKey2 key) throws PKCSException {
    byte[] decryptedKey = null;

    try {
      if (keyEncryptionAlgorithm.equals(AlgorithmID.rsaAlgorithm)
          || keyEncryptionAlgorithm.equals(AlgorithmID.rsaEncryption)) {
        Cipher2 cipher = Cipher2.getInstance("RSA/2/PKCS1Padding", "hsjpki");

        // 2: 복호화 모드
        cipher.init(2, key);
        decryptedKey = cipher.doFinal(encryptedKey);
      } else {
        // This exception is thrown inside the try, so the catch-all below rewraps it and its
        // message becomes the text of its toString.
        throw new PKCSException(
            keyEncryptionAlgorithm.getOidNumber() + "는(은) 알 수 없는 키 암호화 알고리즘입니다.");
      }
    } catch (AlgorithmNotFoundException e) {
      // A missing algorithm or provider surfaces as an unchecked RuntimeException rather than
      // PKCSException, so callers catching only PKCSException will not see it.
      throw new RuntimeException("\"RSA/2/PKCS1Padding\"의 구현이 없습니다.");
    } catch (ProviderNotFoundException e) {
      throw new RuntimeException(
          "\"RSA/2/PKCS1Padding\"을 지원하는 hsjpki 제공자가 없습니다.");
    } catch (Exception e) {
      throw new PKCSException(e.toString());
    }

    return new RawSecretKey(decryptedKey, "RAW");
  }

  @Override
  public ASN1 toAsn1() {
    Constructed asn = new SEQUENCE();

    asn.addComponent2(new INTEGER(version));
    asn.addComponent2(issuerAndSerialNumber.toASN1());
    asn.addComponent2(keyEncryptionAlgorithm.toAsn1());
    asn.addComponent2(new OctetString(encryptedKey));

    return asn;
  }

  /**
   * Wraps the encoded secret key with the certificate's public key and stores the result for
   * toAsn1. For any algorithm other than rsaEncryption it returns without touching encryptedKey,
   * and any cipher failure becomes a PKCSException with a fixed message.
   */
  public void encrypt(SecretKey secretKey) throws PKCSException {
    byte[] encryptedKey = null;

    if (keyEncryptionAlgorithm.equals(AlgorithmID.rsaEncryption)) {
      try {
        Cipher2 cipher = Cipher2.getInstance("RSA/2/PKCS1Padding", "hsjpki");

        // 1: 암호화 모드
        cipher.init(1, publicKey);
        encryptedKey = cipher.doFinal(secretKey.getEncoded());
        this.encryptedKey = encryptedKey;
      } catch (Exception e) {
        throw new PKCSException("대칭키를 암호화할 수 없습니다.");
      }
    }
  }

  @Override
  public void fromAsn1(ASN1 asn) {
    // Components are read by position in the same order toAsn1 writes them: version, issuer and
    // serial, algorithm, encrypted key.
    version = ((BigInteger) asn.getComponentAt2(0).getValue()).intValue();
    issuerAndSerialNumber = new IssuerAndSerialNumber(asn.getComponentAt2(1));
    keyEncryptionAlgorithm = new AlgorithmID(asn.getComponentAt2(2));
    encryptedKey = (byte[]) asn.getComponentAt2(3).getValue();
  }

  @Override
  public String toString() {
    StringBuffer buffer = new StringBuffer();

    buffer.append("버전: " + version + "\n");
    buffer.append(issuerAndSerialNumber);
    buffer.append("키 암호화 알고리즘: " + keyEncryptionAlgorithm + "\n");
    buffer.append("암호화된 키: " + ArrayUtils.format(encryptedKey, 0, 5) + "...");

    return buffer.toString();
  }
}
