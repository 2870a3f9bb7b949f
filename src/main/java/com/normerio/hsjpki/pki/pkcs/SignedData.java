/*
 * Holds signed data whose content is a byte array instead of a stream. Digests are computed
 * eagerly over content, either by updateDigests or by addSignerInfo when a signer brings a new
 * algorithm. readFrom extracts embedded content and computes digests, or switches to detached mode
 * when nothing is embedded. encode builds the ASN.1 structure and embeds content only in attached
 * mode.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.ConSpec;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.DERInputStream;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.asn1.SET;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class SignedData
  extends SignedDataStream
  implements Content
{
  /**
   * These are the two values of mode; encode embeds content only when mode equals ATTACHED.
   */
  public static final int ATTACHED = 1;
  public static final int DETACHED = 2;
  byte[] content;
  /**
   * Set only by readFrom or encode; before either runs, describe reports it as unset.
   */
  private ContentInfo contentInfo4;
  
  protected SignedData() {}
  
  public SignedData(ASN1 asn)
    throws PKCSException
  {
    readFromASN1(asn);
  }
  
  public SignedData(ObjectID contentType)
  {
    this();
    this.contentType = contentType;
  }
  
  public SignedData(InputStream stream)
    throws PKCSException, IOException
  {
    super(stream);
  }
  
  public SignedData(byte[] content, int mode)
  {
    this();
    this.content = content;
    this.mode = mode;
    this.contentType = ObjectID.data;
  }
  
  /**
   * Detached form: the content is not embedded, but digests for each given algorithm are computed
   * immediately.
   */
  public SignedData(byte[] content, AlgorithmID[] digestAlgorithms)
    throws AlgorithmNotFoundException
  {
    this.content = content;
    this.mode = 2;
    
    this.digestAlgorithms.addAlgorithms(digestAlgorithms);
    
    updateDigests();
  }
  
  @Override
  public String describe(boolean detailed)
  {
    StringBuffer buffer = new StringBuffer();
    
    buffer.append("버전: " + this.version + "\n");
    
    AlgorithmID[] digestIds = this.digestAlgorithms.getAlgorithmIDs();
    if (digestIds.length > 0)
    {
      buffer.append("다이제스트 알고리즘: ");
      for (int i = 0; i < digestIds.length; i++) {
        buffer.append(digestIds[i].getOidNumber() + ",");
      }
      buffer.setLength(buffer.length() - 1);
      buffer.append("\n");
    }
    String str;
    if (this.contentInfo4 == null) {
      str = "내용 정보가 아직 설정되지 않았습니다.\n";
    } else {
      buffer.append("내용 정보: {\n" + this.contentInfo4.describe(detailed));
      str = "\n}\n";
    }
    
    buffer.append(str);
    
    if (this.certificates != null) {
      buffer.append("인증서: " + this.certificates.length + "\n");
    }
    if (this.crls != null) {
      buffer.append("CRL: " + this.crls.length + "\n");
    }
    if (detailed)
    {
      int i = 1;
      for (Enumeration signers = this.signerInfos.elements(); signers.hasMoreElements(); i++)
      {
        SignerInfo signerInfo = (SignerInfo)signers.nextElement();
        buffer.append("서명자 정보 " + i + ": {\n");
        
        buffer.append(signerInfo.describe(true) + "}\n");
      }
    }
    else
    {
      buffer.append("서명자 정보: " + this.signerInfos.size() + "\n");
    }
    return buffer.toString();
  }
  
  @Override
  public void readFromASN1(ASN1 asn)
    throws PKCSException
  {
    try
    {
      // Re-encodes the tree to DER and parses it with the stream reader, so both inputs share one
      // parsing path.
      readFrom(new ByteArrayInputStream(DERCoder.encode(asn)));
    }
    catch (IOException e)
    {
      e.printStackTrace();
      throw new PKCSException(e.getMessage());
    }
  }
  
  @Override
  public void addSignerInfo(SignerInfo signerInfo)
    throws AlgorithmNotFoundException
  {
    // Lets the signer obtain its digest from this object.
    signerInfo.digestProvider = this;
    
    AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
    // A digest is computed only for an algorithm not yet registered; a signer sharing an algorithm
    // reuses the existing digest.
    if (!this.digestAlgorithms.contains(digestAlgorithm)) {
      MessageDigest2 messageDigest;
      try
      {
        messageDigest = MessageDigest2.getInstance(digestAlgorithm.getAlgorithmName(), "hsjpki");
      }
      catch (Exception e)
      {
        throw new AlgorithmNotFoundException(e.toString());
      }
      // Digests content as it stands at the moment the signer is added.
      byte[] digest = messageDigest.digest(this.content);
      
      this.digestAlgorithms.addAlgorithmWithDigest(digestAlgorithm, digest);
    }
    this.signerInfos.addElement(signerInfo);
  }
  
  @Override
  public void readFrom(InputStream stream)
    throws PKCSException, IOException
  {
    DERInputStream input = stream instanceof DERInputStream ? (DERInputStream)stream : new DERInputStream(stream);
    
    this.reader = input.readSequence();
    
    this.version = this.reader.readInteger().intValue();
    try
    {
      // keeps the ASN1Exception handler valid for the compiler
      if (false) {
        throw (ASN1Exception)null;
      }
      this.digestAlgorithms.addAlgorithms((AlgorithmID[])SEQUENCE.decodeArray(DERCoder.decode(this.reader), algorithmIdClass == null ? (algorithmIdClass = SignedDataStream.classForName("com.normerio.hsjpki.pki.asn1.AlgorithmID")) : algorithmIdClass));
    }
    catch (ASN1Exception e)
    {
      throw new IOException("다이제스트 알고리즘 파싱 오류 발생!");
    }
    this.contentInfo4 = new ContentInfo(this.reader);
    this.contentType = this.contentInfo4.getContentType();
    // Without embedded content the message is treated as detached, and no digests are computed
    // here.
    if (!this.contentInfo4.hasContent())
    {
      this.mode = 2;
      
      onEndOfFile();
      return;
    }
    if (this.contentType.equals(ObjectID.data)) {
      // Embedded content is expected to be a Data object, and its bytes become content.
      this.content = ((Data)this.contentInfo4.getContent()).getData();
    } else {
      this.content = ((Data)this.contentInfo4.getContent()).getData();
    }
    try
    {
      // Digests every registered algorithm over the extracted content before end-of-file handling
      // runs.
      updateDigests();
    }
    catch (AlgorithmNotFoundException e)
    {
      throw new PKCSException(e.getMessage());
    }
    onEndOfFile();
  }
  
  @Override
  protected ASN1 encode(int blockSize)
    throws PKCSException
  {
    if (this.signerInfos == null) {
      throw new PKCSException("명시된 서명자 정보가 없습니다.");
    }
    // Content is embedded only in mode 1 with non-null content. Otherwise only a content type is
    // written, defaulting to ObjectID.data.
    if ((this.mode == 1) && (this.content != null))
    {
      this.contentInfo4 = (this.contentType != null ? new ContentInfo(new Data(this.content, blockSize), this.contentType) : new ContentInfo(new Data(this.content, blockSize)));
    }
    else
    {
      this.contentInfo4 = (this.contentType != null ? new ContentInfo(this.contentType) : new ContentInfo(ObjectID.data));
    }
    // Component order: version, digest algorithm SET, content info, optional [0] certificates and
    // [1] CRLs, then signer infos.
    Constructed sequence = new SEQUENCE();
    try
    {
      sequence.addComponent2(new INTEGER(this.version));
      sequence.addComponent2(new SET(this.digestAlgorithms.getAlgorithmIDs()));
      sequence.addComponent2(this.contentInfo4.toASN1());
      
      SET set;
      ConSpec tagged;
      if (this.certificates != null)
      {
        set = new SET(this.certificates);
        tagged = new ConSpec(0, set, true);
        sequence.addComponent2(tagged);
      }
      if (this.crls != null)
      {
        set = new SET(this.crls);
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
   * Writes the result of toASN1 in DER form into a byte array.
   */
  public byte[] encode()
    throws PKCSException
  {
    try
    {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      DERCoder.encodeTo(toASN1(), output);
      return output.toByteArray();
    }
    catch (IOException e)
    {
      throw new PKCSException(e.getMessage());
    }
  }
  
  protected void updateDigests()
    throws AlgorithmNotFoundException
  {
    // Computes the digest for every registered algorithm over the current content.
    this.digestAlgorithms.updateDigests(this.content);
  }
  
  public byte[] getContent2()
  {
    // Returns the internal array, not a copy.
    return this.content;
  }
  
  @Override
  public InputStream getContent()
  {
    // Returns a fresh stream over the array on each call, so every reader starts at the beginning.
    return new ByteArrayInputStream(this.content);
  }
}
