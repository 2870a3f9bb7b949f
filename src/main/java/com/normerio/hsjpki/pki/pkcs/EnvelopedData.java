/*
 * Holds a PKCS#7 enveloped-data value whose encrypted content is kept in an in-memory
 * EncryptedContentInfo instead of the stream form the parent class uses. It shares the parent's
 * version, recipient vector and content key. It overrides parsing, decryption, encoding and
 * content access so that each of them goes through its own encryptedContentInfo field. Inherited
 * calls such as toASN1, write, writeWithLevel and getRecipients therefore reach the overridden
 * encodeAt and the shared recipient vector.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.pki.exception.ArrayUtils;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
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

public class EnvelopedData extends EnvelopedDataStream implements Content {
  /**
   * Hides the parent's private stream-based content info; every parent method that touches content
   * info is overridden here to use this field instead.
   */
  private EncryptedContentInfo encryptedContentInfo;

  protected EnvelopedData() {
    super();
  }

  public EnvelopedData(ASN1 asn1) throws PKCSException {
    super();

    readFromASN1(asn1);
  }

  public EnvelopedData(InputStream is) throws PKCSException, IOException {
    super();
    try {
      ASN1Info info = new ASN1Info(is);

      // The input is first decoded into an ASN.1 tree, and readFromASN1 then re-encodes it to DER
      // and parses it again, so the whole stream is consumed before any field is read.
      readFromASN1(info.getRoot());
    } catch (ASN1Exception e) {
      throw new PKCSException(e.getMessage());
    }
  }

  public EnvelopedData(byte[] encData, AlgorithmID encAlg) throws AlgorithmNotFoundException {
    super();

    // The bytes become data-type content, and createKey generates a content key for encAlg that is
    // kept in cipherParams so encodeAt can wrap it for recipients added later.
    encryptedContentInfo = new EncryptedContentInfo(ObjectID.pkcs7Data, encData);
    cipherParams = encryptedContentInfo.createKey(encAlg);
  }

  /**
   * cipherParams stays null here, so encodeAt writes the given recipient infos as they are and
   * does not encrypt a content key for them.
   */
  public EnvelopedData(RecipientInfo[] recipients, EncryptedContentInfo encInfo) {
    super();

    this.recipients = ArrayUtils.toVector(recipients);
    encryptedContentInfo = encInfo;
  }

  @Override
  public String describe(boolean detail) {
    StringBuffer sb = new StringBuffer();

    sb.append("\ubc84\uc804: " + version + "\n");

    if (detail) {
      // Recipients are numbered from 1, so the vector element at index 0 is printed as entry 1.
      for (int i = 0; i < recipients.size(); i++) {
        sb.append("\n\uc218\uc2e0\uc790 \uc815\ubcf4 " + (i + 1) + ": {\n");
        sb.append(((RecipientInfo) recipients.elementAt(i)).toString());
        sb.append("\n}");
      }
    } else {
      sb.append("\uc218\uc2e0\uc790 \uc815\ubcf4: " + recipients.size() + "\n");
    }

    return sb.append("\n\uc554\ud638\ud654 \ub0b4\uc6a9 \uc815\ubcf4: {\n")
        .append(encryptedContentInfo.toString() + "}").toString();
  }

  @Override
  public void readFromASN1(ASN1 encoded) throws PKCSException {
    try {
      // Re-encoding the tree to DER bytes lets the single stream parser in readFrom handle both
      // tree input and stream input.
      readFrom(new ByteArrayInputStream(DERCoder.encode(encoded)));
    } catch (IOException e) {
      throw new PKCSException(e.getMessage());
    }
  }

  @Override
  public void readFrom(InputStream is) throws PKCSException, IOException {
    DERInputStream dis = (is instanceof DERInputStream) ? (DERInputStream) is : new DERInputStream(is);
    // Steps into the outer SEQUENCE and reads its fields in the same order encodeAt writes them:
    // version, recipient SET, encrypted content info.
    dis = dis.readSequence();

    version = dis.readInteger().intValue();

    try {
      recipients = ArrayUtils.toVector((RecipientInfo[]) SEQUENCE.decodeArray(DERCoder.decode(dis),
          RecipientInfo.class));
    } catch (ASN1Exception e) {
      // The ASN.1 error detail is dropped, so callers get only this fixed message.
      throw new PKCSException("\uc218\uc2e0\uc790 \uc815\ubcf4 \ud30c\uc2f1 \uc624\ub958 \ubc1c\uc0dd!");
    }

    encryptedContentInfo = new EncryptedContentInfo();
    encryptedContentInfo.parse(dis);
  }

  @Override
  public void decryptWithRecipient(PrivateKey2 privateKey, int recipientIndex)
      throws AlgorithmNotFoundException, InvalidKeyException2, PKCSException {
    // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside the recipient
    // vector. The chosen recipient recovers the content key with the private key, and that key
    // then initialises the content cipher.
    SecretKey ckey = ((RecipientInfo) recipients.elementAt(recipientIndex)).decrypt(privateKey);
    encryptedContentInfo.initCipherFromParams(ckey);
  }

  @Override
  public void setDecryptKey(Key2 key) throws AlgorithmNotFoundException, InvalidKeyException2,
      PKCSException {
    // Skips the recipient step and gives the key straight to the content cipher.
    encryptedContentInfo.initCipherFromParams(key);
  }

  @Override
  protected ASN1 encodeAt(int level) throws PKCSException {
    if (recipients == null) {
      throw new PKCSException("\uc218\uc2e0\uc790\uac00 \uba85\uc2dc\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.");
    }
    // Only an envelope built from content and an algorithm has a content key at this point. Every
    // encode call encrypts that key again for each recipient currently in the vector.
    if (cipherParams != null) {
      Enumeration enumeration = recipients.elements();

      while (enumeration.hasMoreElements()) {
        RecipientInfo ri = (RecipientInfo) enumeration.nextElement();

        ri.encrypt(cipherParams);
      }
    }

    // The level given to writeWithLevel becomes the content's block size; toASN1 passes -1.
    encryptedContentInfo.setBlockSize(level);

    // Uses the no-argument SEQUENCE constructor where the stream class passes true; the three
    // components are the same.
    Constructed asn1 = new SEQUENCE();
    try {
      asn1.addComponent(new INTEGER(version));
      asn1.addComponent(new SET(recipients));
      asn1.addComponent(encryptedContentInfo.toASN1());
    } catch (ASN1Exception e) {
      throw new PKCSException(e.toString());
    }

    return asn1;
  }

  @Override
  public InputStream getContentStream() {
    return encryptedContentInfo.openStream();
  }

  @Override
  public Object getEncryptedContentInfo() {
    return encryptedContentInfo;
  }

  /**
   * Goes through the inherited toASN1, which calls this class's encodeAt(-1), so recipient key
   * encryption runs here as well.
   */
  public byte[] getEncoded() throws PKCSException {
    try {
      ByteArrayOutputStream bos = new ByteArrayOutputStream();

      DERCoder.encodeTo(toASN1(), bos);
      return bos.toByteArray();
    } catch (IOException e) {
      throw new PKCSException(e.getMessage());
    }
  }

  public byte[] getEncryptedContent() {
    return encryptedContentInfo.getContent();
  }

}
