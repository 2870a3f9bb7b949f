/*
 * Holds a PKCS#7 signed-and-enveloped message and converts it between objects and DER. To build
 * one, the content constructor wraps the data in an EncryptedContentInfo and creates the symmetric
 * contentKey; recipients are then added, and encode wraps contentKey for each recipient before
 * assembling the SEQUENCE. To read one, every parsing path ends in readFrom, which fills in the
 * recipients, digest algorithms and encrypted content, after which decryptRecipient recovers
 * contentKey, decrypts the content and refreshes the digests. verifySignature relies on that
 * order, since it needs contentKey to decrypt each signer's encrypted digest and needs digests
 * taken over plain content.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.SignatureException;
import com.normerio.hsjpki.crypto.spec.IvParameterSpec;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Attribute;
import com.normerio.hsjpki.pki.asn1.ConSpec;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.DERInputStream;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.asn1.SET;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

/**
 * PKCS#7에 정의된 클래스입니다. <code>ContentInfo</code>의 {@link Content} 인터페이스를 구현한
 * 클래스이며, 서명 및 암호화된 데이터를 유지하는 클래스입니다. 수신자 정보는
 * {@link #addRecipientInfo(RecipientInfo)} 메소드로 지정할 수 있습니다.
 */
public class SignedAndEnvelopedData extends SignedData implements Content, DigestProvider {
  private RecipientInfo recipientInfos[];
  EncryptedContentInfo encryptedContentInfo;
  /**
   * Symmetric key for the content; set by the content constructor or by decryptRecipient, and read
   * by encode and verifySignature.
   */
  SecretKey contentKey;

  // 동적으로 읽어온 RecipientInfo 클래스
  private static Class recipientInfoClass;

  protected SignedAndEnvelopedData() {
    version = 1;
  }

  public SignedAndEnvelopedData(ASN1 asn) throws PKCSException {
    readFromASN1(asn);
  }

  public SignedAndEnvelopedData(InputStream in) throws PKCSException, IOException {
    ASN1 asn;
    try {
      asn = new ASN1Info(in).getRoot();
      readFromASN1(asn);
    } catch (ASN1Exception e) {
      throw new PKCSException(e.getMessage());
    }
  }

  public SignedAndEnvelopedData(byte[] enveloped) throws PKCSException {
    ASN1 asn;

    try {
      asn = new ASN1Info(enveloped).getRoot();
    } catch (ASN1Exception e) {
      throw new PKCSException(e.getMessage());
    }

    readFromASN1(asn);
  }

  // Envelop 재료와 사용할 암호화 알고리즘을 설정합니다.
  public SignedAndEnvelopedData(byte[] content, AlgorithmID encryptionAlgorithm)
      throws AlgorithmNotFoundException {
    this();

    this.content = content;
    contentType = ObjectID.data;

    encryptedContentInfo = new EncryptedContentInfo(contentType, content);
    // The key created for the chosen algorithm is kept so that encode can wrap it for each
    // recipient.
    contentKey = encryptedContentInfo.createKey(encryptionAlgorithm);
  }

  @Override
  public ObjectID getContentType() {
    return ObjectID.signedAndEnvelopedData;
  }

  @Override
  public String describe(boolean detail) {
    StringBuffer buffer = new StringBuffer();
    int i;

    buffer.append("버전: " + version + "\n");

    // This skips recipientInfos when unset. It stays null until a recipient is added, set or parsed.
    if (recipientInfos != null && recipientInfos.length > 0) {
      for (i = 0; i < recipientInfos.length; i++) {
        buffer.append("\n수신자 정보 " + (i + 1) + ": {\n");
        buffer.append(recipientInfos[i].toString());
        buffer.append("\n}");
      }
    }

    // 다이제스트 ID 출력 부분
    AlgorithmID[] digestAlgorithmIDs = digestAlgorithms.getAlgorithmIDs();
    if (digestAlgorithmIDs.length > 0) {
      buffer.append("다이제스트 알고리즘: ");

      for (i = 0; i < digestAlgorithmIDs.length; i++) {
        buffer.append(digestAlgorithmIDs[i].getOidNumber() + ",");
      }
      // Drops the trailing comma, so two IDs print as a,b rather than a,b, with a comma left at
      // the end.
      buffer.setLength(buffer.length() - 1);
      buffer.append("\n");
    }

    buffer.append("\n암호화 내용 정보: {\n");
    buffer.append(encryptedContentInfo.toString() + "}");

    buffer.append("\n\n");

    if (certificates != null) {
      buffer.append("인증서: " + certificates.length + "\n");
    }

    if (crls != null) {
      buffer.append("CRL: " + crls.length + "\n");
    }

    if (detail) {
      int index = 1;
      for (Enumeration e = signerInfos.elements(); e.hasMoreElements(); index++) {
        SignerInfo signerInfo = (SignerInfo) e.nextElement();

        buffer.append("서명자 정보 " + index + ": {\n");
        buffer.append(signerInfo.describe(true) + "}");
      }
    } else {
      buffer.append("서명자 정보: " + signerInfos.size() + "\n");
    }

    return buffer.toString();
  }

  @Override
  public void verifySignature(PublicKey2 publicKey, int signerIndex) {
    try {
      byte[] algParams;
      byte[] digest;
      byte[] expectedDigestValue;
      byte[] recoveredDigestValue;

      // This exception is raised outside the inner try, so it reaches the caller with its message
      // unchanged; exceptions thrown inside the inner try are rewrapped with a verification-error
      // prefix.
      if (signerIndex < 0 || signerIndex >= signerInfos.size()) {
        throw new SignatureException("서명자 정보(SignerInfo)가 존재하지 않습니다. 잘못된 인덱스입니다.");
      }

      SignerInfo signerInfo = signerInfos.elementAt(signerIndex);
      Attribute[] authenticatedAttributes = signerInfo.getAuthenticatedAttributes();

      try {
        AlgorithmID digestAlgID = signerInfo.getDigestAlgorithm();

        digest = computeDigest(digestAlgID);

        // With authenticated attributes the signature covers the DER encoding of the attribute
        // SET, so the content digest is first checked against the message-digest attribute and
        // then replaced by the hash of that encoding.
        if (authenticatedAttributes != null) {
          // 해시한 내용과 서명된 내용을 비교한다.
          expectedDigestValue = getMessageDigestAttribute(signerIndex);
          if (!ByteArrayUtil.areEqual(digest, expectedDigestValue)) {
            throw new SignatureException("서명 검증 오류 발생!");
          }

          digest =
              MessageDigest2.getInstance(digestAlgID.getAlgorithmName(), "hsjpki")
                  .digest(DERCoder.encode(new SET(authenticatedAttributes)));
        }

        expectedDigestValue = signerInfo.encryptedDigest;

        AlgorithmID envelopeAlgorithmID = encryptedContentInfo.getContentAlgorithm();
        // The envelope algorithm's parameter value is cast to a byte array and used as the IV, so
        // the encrypted digest is decrypted with the same cipher and contentKey as the content.
        algParams = (byte[]) envelopeAlgorithmID.getParameters().getValue();
        IvParameterSpec spec = new IvParameterSpec(algParams);

        Cipher2 cipher = Cipher2.getInstance(envelopeAlgorithmID.getAlgorithmName(), "hsjpki");

        // 2: 복호화 모드
        cipher.init(2, contentKey, spec, null);

        // The signer's encryptedDigest is replaced by its symmetrically decrypted bytes for the
        // recoverDigest call, and the finally block restores it even if recovery fails, so the
        // signer info keeps its parsed value.
        signerInfo.encryptedDigest = cipher.doFinal(signerInfo.encryptedDigest);

        try {
          recoveredDigestValue = signerInfo.recoverDigest(publicKey);
        } finally {
          signerInfo.encryptedDigest = expectedDigestValue;
        }

        if (!ByteArrayUtil.areEqual(digest, recoveredDigestValue)) {
          throw new SignatureException("서명 검증 오류 발생!");
        }
      } catch (Exception e) {
        throw new SignatureException("서명 검증 오류: " + e.getMessage());
      }
    } catch (Throwable t) {
      // Rethrows the SignatureException without wrapping it, even though this method declares no
      // checked exceptions.
      throw sneakyThrow(t);
    }
  }

  @Override
  public void readFromASN1(ASN1 asn) throws PKCSException {
    try {
      // Re-encodes the tree to DER and streams it through readFrom, so both input forms share one
      // parser.
      readFrom(new ByteArrayInputStream(DERCoder.encode(asn)));
    } catch (IOException e) {
      throw new PKCSException(e.getMessage());
    }
  }

  @Override
  public void readFrom(InputStream in) throws PKCSException, IOException {
    DERInputStream reader = in instanceof DERInputStream ? (DERInputStream) in : new DERInputStream(in);

    this.reader = reader.readSequence();
    // Fields are read in PKCS#7 order: version, recipient SET, digest algorithm SET, then
    // encrypted content info; whatever follows stays on this.reader when onEndOfFile is called.
    version = this.reader.readInteger().intValue();

    try {
      ASN1 subSequence = DERCoder.decode(this.reader);
      // The resolved class is stored on first use, so later parses skip the lookup.
      recipientInfos =
          (RecipientInfo[])
              SEQUENCE.decodeArray(
                  subSequence,
                  recipientInfoClass == null
                      ? recipientInfoClass =
                          SignedDataStream.classForName("com.normerio.hsjpki.pki.pkcs.RecipientInfo")
                      : recipientInfoClass);

      subSequence = DERCoder.decode(this.reader);
      digestAlgorithms.addAlgorithms(
          (AlgorithmID[])
              SEQUENCE.decodeArray(
                  subSequence,
                  SignedDataStream.algorithmIdClass == null
                      ? SignedDataStream.algorithmIdClass =
                          SignedDataStream.classForName("com.normerio.hsjpki.pki.asn1.AlgorithmID")
                      : SignedDataStream.algorithmIdClass));
    } catch (ASN1Exception e) {
      throw new PKCSException("수신자 정보 파싱 오류 발생!");
    }

    encryptedContentInfo = new EncryptedContentInfo();
    encryptedContentInfo.parse(this.reader);
    // The content type comes from the encrypted content info rather than from this structure's own
    // type, which getContentType always reports as signedAndEnvelopedData.
    contentType = encryptedContentInfo.getContentType();

    onEndOfFile();
  }

  @Override
  protected ASN1 encode(int mode) throws PKCSException {
    // Each recipient wraps contentKey first, so recipientInfos must be set and contentKey present
    // before encoding; a recipient with an algorithm other than rsaEncryption keeps whatever key
    // bytes it already held.
    for (int i = 0; i < recipientInfos.length; i++) {
      recipientInfos[i].encrypt(contentKey);
    }

    // 서명자 정보가 없으면
    if (signerInfos == null) {
      throw new PKCSException("서명자 정보가 명시되지 않았습니다.");
    }

    encryptedContentInfo.setBlockSize(mode);

    // Components are added in the order readFrom reads them, with certificates and CRLs as context
    // tags 0 and 1 only when present, and signer infos last.
    Constructed data = new SEQUENCE();
    try {
      data.addComponent2(new INTEGER(version));
      data.addComponent2(new SET(recipientInfos));
      data.addComponent2(new SET(digestAlgorithms.getAlgorithmIDs()));
      data.addComponent2(encryptedContentInfo.toASN1());

      if (certificates != null) {
        SET certSet = new SET(certificates);
        data.addComponent2(new ConSpec(0, certSet, true));
      }

      if (crls != null) {
        SET crlSet = new SET(crls);
        data.addComponent2(new ConSpec(1, crlSet, true));
      }

      data.addComponent2(new SET(signerInfos));
    } catch (ASN1Exception e) {
      throw new PKCSException(e.toString());
    }

    return data;
  }

  @Override
  public byte[] getContent2() {
    return encryptedContentInfo.getContent();
  }

  @Override
  public InputStream getContent() {
    return encryptedContentInfo.openStream();
  }

  public void decryptRecipient(PrivateKey2 privateKey, int recipientIndex)
      throws AlgorithmNotFoundException, InvalidKeyException2, PKCSException {
    // recipientIndex must fall within the recipient array; the recovered key replaces contentKey
    // and drives decryption of the content.
    contentKey = recipientInfos[recipientIndex].decrypt(privateKey);
    encryptedContentInfo.initCipherFromParams(contentKey);
    content = encryptedContentInfo.getContent();

    // Digests are recomputed over the now plain content so that verifySignature compares against
    // decrypted data.
    updateDigests();
  }

  public void addRecipientInfo(RecipientInfo recipientInfo) {
    if (recipientInfo == null) {
      return;
    }

    if (recipientInfos == null) {
      recipientInfos = new RecipientInfo[] {recipientInfo};
    } else {
      // Grows the array by one on each call, so a list of two becomes a new array of three with
      // the added entry last.
      RecipientInfo[] newInfos = new RecipientInfo[recipientInfos.length + 1];
      System.arraycopy(recipientInfos, 0, newInfos, 0, recipientInfos.length);
      newInfos[recipientInfos.length] = recipientInfo;
      recipientInfos = newInfos;
    }
  }

  public void setRecipientInfos(RecipientInfo[] recipientInfos) {
    // Stores the caller's array itself, so later changes to it are seen here until
    // addRecipientInfo replaces it with a copy.
    this.recipientInfos = recipientInfos;
  }

  public RecipientInfo[] getRecipientInfos() {
    return recipientInfos;
  }

  public EncryptedContentInfo getEncryptedContentInfo() {
    return encryptedContentInfo;
  }

  @Override
  public String toString() {
    return describe(false);
  }

  // 선언되지 않은 검사 예외를 그대로 다시 던진다.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is erased, so the original throwable is thrown as is and no ClassCastException
    // occurs; the method never returns, and its return type only lets callers write throw.
    throw (T) thrown;
  }
}
