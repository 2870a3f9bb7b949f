/*
 * Parses and builds a signed-and-enveloped message whose content is streamed rather than held in
 * memory. One symmetric content key, held in cipher, encrypts the content. encode encrypts that
 * key for each recipient, and the key also wraps each signer's encrypted digest. To write,
 * construct with a plaintext stream and a content algorithm, add recipients and signers, then call
 * toASN1. To read, readFrom parses the header up to the encrypted content. openRecipient then
 * recovers the key and installs a decrypting, digesting stream that reports end of file back to
 * this object, and verifySignature checks a signer against those digests.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.SignatureException;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.spec.IvParameterSpec;
import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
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

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class SignedAndEnvelopedDataStream
  extends SignedDataStream
  implements ContentStream, DigestProvider, EOFListener
{
  /**
   * Null until parsed, added or set; encode loops over it without a null check, so it must be set
   * before encoding.
   */
  private RecipientInfo[] recipients;
  EncryptedContentInfoStream encryptedContent;
  /**
   * Content-encryption key, created by the writing constructor or recovered by openRecipient;
   * encode and verifySignature both use it, so neither works before a key is present.
   */
  SecretKey cipher;
  /**
   * Lazily cached Class for RecipientInfo, filled on the first readFrom and shared by all
   * instances.
   */
  private static Class recipientInfoClass;
  
  protected SignedAndEnvelopedDataStream()
  {
    this.version = 1;
  }
  
  public SignedAndEnvelopedDataStream(InputStream stream)
    throws PKCSException, IOException
  {
    readFrom(stream);
  }
  
  public SignedAndEnvelopedDataStream(InputStream stream, AlgorithmID contentAlgorithm)
    throws AlgorithmNotFoundException
  {
    this();
    
    this.contentStream = stream;
    this.encryptedContent = new EncryptedContentInfoStream(ObjectID.data, stream);
    // createKey yields the content key for contentAlgorithm; keeping it lets encode later encrypt
    // it for each recipient.
    this.cipher = this.encryptedContent.createKey(contentAlgorithm);
  }
  
  @Override
  public ObjectID getContentType()
  {
    return ObjectID.signedAndEnvelopedData;
  }
  
  @Override
  public String describe(boolean detailed)
  {
    StringBuffer buffer = new StringBuffer();
    
    buffer.append("버전: " + this.version + "\n");
    
    // This skips recipients when unset. They stay null until parsed or set by addRecipient or
    // setRecipients.
    if (this.recipients != null && this.recipients.length > 0)
    {
      for (int i = 0; i < this.recipients.length; i++)
      {
        buffer.append("\n수신자 정보 " + (i + 1) + ": {\n");
        
        buffer.append(this.recipients[i].toString());
        buffer.append("\n}");
      }
    }
    AlgorithmID[] digestIds = this.digestAlgorithms.getAlgorithmIDs();
    if (digestIds.length > 0)
    {
      buffer.append("다이제스트 알고리즘: ");
      for (int i = 0; i < digestIds.length; i++) {
        buffer.append(digestIds[i].getOidNumber() + ",");
      }
      // Drops the comma after the last ID, e.g. "a,b," becomes "a,b"; it runs only when at least
      // one ID was appended.
      buffer.setLength(buffer.length() - 1);
      buffer.append("\n");
    }
    buffer.append("\n암호화 내용 정보: {\n");
    buffer.append(this.encryptedContent.toString() + "}");
    buffer.append("\n\n");
    
    if (this.certificates != null) {
      buffer.append("인증서: " + this.certificates.length + "\n");
    }
    if (this.crls != null) {
      buffer.append("CRL: " + this.crls.length + "\n");
    }
    if (detailed)
    {
      int number = 1;
      for (Enumeration signers = this.signerInfos.elements(); signers.hasMoreElements(); number++)
      {
        SignerInfo signerInfo = (SignerInfo)signers.nextElement();
        buffer.append("서명자 정보 " + number + ": {\n");
        
        buffer.append(signerInfo.describe(true) + "}");
      }
    }
    else
    {
      buffer.append("서명자 정보: " + this.signerInfos.size() + "\n");
    }
    return buffer.toString();
  }
  
  @Override
  public void verifySignature(PublicKey2 publicKey, int index)
  {
    try
    {
      // An out-of-range index throws here, outside the inner try, so it reaches the outer handler
      // without the "서명 검증 오류" prefix.
      if ((index < 0) || (index >= this.signerInfos.size())) {
        throw new SignatureException("서명자 정보(SignerInfo)가 존재하지 않습니다. 잘못된 인덱스입니다.");
      }
      SignerInfo signerInfo = this.signerInfos.elementAt(index);
      
      Attribute[] attributes = signerInfo.getAuthenticatedAttributes();
      try
      {
        AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
        
        // Digest of the content under this signer's algorithm, taken from computeDigest.
        byte[] digest = computeDigest(digestAlgorithm);
        // With authenticated attributes the signature covers the DER-encoded attribute SET, so the
        // content digest is first checked against the messageDigest attribute and then replaced by
        // the digest of that encoding.
        if (attributes != null)
        {
          if (!ByteArrayUtil.isEqual(digest, getMessageDigestAttribute(index))) {
            throw new SignatureException("서명 검증 오류 발생!");
          }
          MessageDigest2 messageDigest = MessageDigest2.getInstance(digestAlgorithm.getAlgorithmName(), "hsjpki");
          byte[] encodedAttributes = DERCoder.encode(new SET(attributes));
          
          digest = messageDigest.digest(encodedAttributes);
        }
        AlgorithmID contentAlgorithm = this.encryptedContent.getContentAlgorithm();
        
        // The content algorithm's parameters are taken as the IV bytes, so the digest is processed
        // with the same key and IV as the content.
        IvParameterSpec ivSpec = new IvParameterSpec((byte[])contentAlgorithm.getParameters().getValue());
        
        Cipher2 contentCipher = Cipher2.getInstance(contentAlgorithm.getAlgorithmName(), "hsjpki");
        
        contentCipher.init(2, this.cipher, ivSpec, null);
        
        // the signer's encrypted digest is additionally encrypted with the content-encryption key
        byte[] storedDigest = signerInfo.encryptedDigest;
        // The cipher's output temporarily replaces encryptedDigest because recoverDigest reads
        // that field; the finally block restores the stored bytes even if recovery fails, so the
        // SignerInfo still encodes and can be verified again.
        signerInfo.encryptedDigest = contentCipher.doFinal(storedDigest);
        
        byte[] recoveredDigest;
        try
        {
          recoveredDigest = signerInfo.recoverDigest(publicKey);
        }
        finally
        {
          signerInfo.encryptedDigest = storedDigest;
        }
        if (!ByteArrayUtil.isEqual(digest, recoveredDigest)) {
          throw new SignatureException("서명 검증 오류 발생!");
        }
      }
      catch (Exception e)
      {
        // Any failure inside, including a digest mismatch, becomes a SignatureException carrying
        // the original message.
        throw new SignatureException("서명 검증 오류: " + e.getMessage());
      }
    }
    catch (Throwable thrown)
    {
      // sneakyThrow lets the checked SignatureException leave a method that declares no throws
      // clause.
      throw sneakyThrow(thrown);
    }
  }
  
  @Override
  public void readFrom(InputStream stream)
    throws PKCSException, IOException
  {
    // Reuses a DERInputStream when given one, so the caller's position in an enclosing structure
    // is kept.
    DERInputStream input = stream instanceof DERInputStream ? (DERInputStream)stream : new DERInputStream(stream);
    
    // Fields are read in encoded order from this sequence reader: version, recipients, digest
    // algorithms, then encrypted content; the reader field keeps the position for later reads.
    this.reader = input.readSequence();
    
    this.version = this.reader.readInteger().intValue();
    try
    {
      // keeps the ASN1Exception handler valid for the compiler
      if (false) {
        throw (ASN1Exception)null;
      }
      ASN1 recipientsAsn = DERCoder.decode(this.reader);
      Class recipientClass;
      if (recipientInfoClass == null) {
        recipientClass = SignedDataStream.classForName("com.normerio.hsjpki.pki.pkcs.RecipientInfo");
        recipientInfoClass = recipientClass;
      } else {
        recipientClass = recipientInfoClass;
      }
      this.recipients = (RecipientInfo[])SEQUENCE.decodeArray(recipientsAsn, recipientClass);
      
      // Digest algorithms are registered here so that digests can be computed while the content is
      // streamed later.
      this.digestAlgorithms.addAlgorithms((AlgorithmID[])SEQUENCE.decodeArray(DERCoder.decode(this.reader), algorithmIdClass == null ? (algorithmIdClass = SignedDataStream.classForName("com.normerio.hsjpki.pki.asn1.AlgorithmID")) : algorithmIdClass));
    }
    catch (ASN1Exception e)
    {
      throw new PKCSException("수신자 정보 파싱 오류 발생!");
    }
    // The encrypted content info is read from the same reader, after the recipients and digest
    // algorithms.
    this.encryptedContent = new EncryptedContentInfoStream(this.reader);
    this.contentType = this.encryptedContent.getContentType();
    // With no encrypted content there is nothing to stream, so end-of-file handling runs at once
    // instead of waiting for openRecipient's stream to finish.
    if (!this.encryptedContent.hasContent()) {
      onEndOfFile();
    }
  }
  
  @Override
  protected ASN1 encode(int blockSize)
    throws PKCSException
  {
    // encrypt the content-encryption key for every recipient
    for (int i = 0; i < this.recipients.length; i++) {
      // Each recipient encrypts the content key, so cipher and recipients must both be set before
      // encoding.
      this.recipients[i].encrypt(this.cipher);
    }
    if (this.signerInfos == null) {
      throw new PKCSException("서명자 정보가 명시되지 않았습니다.");
    }
    // In mode 1 the plaintext stream is wrapped so that digests are computed over the bytes as
    // they are read.
    if (this.mode == 1) {
      try
      {
        this.contentStream = this.digestAlgorithms.wrapStream(this.contentStream, true);
      }
      catch (AlgorithmNotFoundException e)
      {
        throw new PKCSException("다이제스트 알고리즘이 구현되지 않았습니다: " + e.getMessage());
      }
    }
    // The stream and block size are handed to the encrypted content info before its ASN.1 form is
    // built below.
    this.encryptedContent.content = this.contentStream;
    this.encryptedContent.blockSize = blockSize;
    
    Constructed sequence = new SEQUENCE(true);
    try
    {
      // Component order: version, recipient SET, digest algorithm SET, encrypted content, optional
      // [0] certificates and [1] CRLs, then signer infos.
      sequence.addComponent2(new INTEGER(this.version));
      sequence.addComponent2(new SET(this.recipients));
      sequence.addComponent2(new SET(this.digestAlgorithms.getAlgorithmIDs()));
      sequence.addComponent2(this.encryptedContent.toASN1());
      
      ConSpec tagged;
      if (this.certificates != null)
      {
        SET set = new SET(this.certificates);
        tagged = new ConSpec(0, set, true);
        sequence.addComponent2(tagged);
      }
      if (this.crls != null)
      {
        SET set = new SET(this.crls);
        tagged = new ConSpec(1, set, true);
        sequence.addComponent2(tagged);
      }
      sequence.addComponent2(new SET(this.signerInfos));
    }
    catch (ASN1Exception e)
    {
      throw new PKCSException(e.toString());
    }
    return sequence;
  }
  
  /**
   * Must follow readFrom; index picks the recipient whose encrypted key privateKey opens, and an
   * index outside recipients throws ArrayIndexOutOfBoundsException.
   */
  public void openRecipient(PrivateKey2 privateKey, int index)
    throws AlgorithmNotFoundException, InvalidKeyException2, PKCSException
  {
    this.cipher = this.recipients[index].decrypt(privateKey);
    this.encryptedContent.initCipherFromParams(this.cipher);
    
    this.contentStream = this.encryptedContent.openStream();
    
    // The digest layer sits beneath the EOF notifier, so by the time onEndOfFile is called every
    // byte has passed through the digests.
    this.contentStream = this.digestAlgorithms.wrapStream(this.contentStream, true);
    
    NotifyEOFInputStream notifyStream = new NotifyEOFInputStream(this.contentStream);
    notifyStream.addListener(this);
    this.contentStream = notifyStream;
  }
  
  /**
   * A null recipient is ignored; otherwise the array grows by copying, e.g. two recipients become
   * a new array of three with the new one at index 2.
   */
  public void addRecipient(RecipientInfo recipient)
  {
    if (recipient == null) {
      return;
    }
    if (this.recipients == null)
    {
      this.recipients = new RecipientInfo[] { recipient };
      return;
    }
    RecipientInfo[] extended = new RecipientInfo[this.recipients.length + 1];
    System.arraycopy(this.recipients, 0, extended, 0, this.recipients.length);
    
    extended[this.recipients.length] = recipient;
    
    this.recipients = extended;
  }
  
  /**
   * Stores the given array reference as is, with no copy; null clears the recipients.
   */
  public void setRecipients(RecipientInfo[] recipients)
  {
    this.recipients = recipients;
  }
  
  @Override
  public ASN1 toASN1()
    throws PKCSException
  {
    // A block size of -1 is passed on unchanged to the encrypted content info.
    return encode(-1);
  }
  
  /**
   * Returns the internal array, not a copy.
   */
  public RecipientInfo[] getRecipients()
  {
    return this.recipients;
  }
  
  public EncryptedContentInfoStream getEncryptedContent()
  {
    return this.encryptedContent;
  }
  
  @Override
  public String toString()
  {
    return describe(false);
  }
  
  // rethrows any throwable without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown)
    throws T
  {
    // At the call site T is inferred as RuntimeException, so the unchecked cast never fails and
    // the original throwable is thrown unchanged; the return type only lets callers write throw.
    throw (T)thrown;
  }
}
