/*
 * Models a PKCS#7 enveloped-data value whose encrypted content is handled through an
 * EncryptedContentInfoStream. It keeps the version, a vector of RecipientInfo entries and, when it
 * creates the content itself, the content key in cipherParams. Parsing reads the version, the
 * recipient set and the content info in that order. Encoding first encrypts the content key for
 * each recipient and then writes the same three fields as a SEQUENCE. A received envelope gets its
 * content key through decryptWithRecipient or setDecryptKey.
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
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.DERInputStream;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.asn1.SET;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

public class EnvelopedDataStream implements ContentStream {
  /**
   * Package-private; in this file only readFrom assigns it, so a newly constructed envelope
   * encodes version 0.
   */
  int version;
  /**
   * Shared with the subclass; elements are RecipientInfo objects and are cast back on every
   * access.
   */
  protected Vector recipients = new Vector();
  private EncryptedContentInfoStream encryptedContentInfo;

  /**
   * Set only by the (data, algorithm) constructor; it stays null for parsed envelopes and the
   * other constructors, and then encodeAt skips recipient encryption.
   */
  protected SecretKey cipherParams;

  protected EnvelopedDataStream() {
    super();
  }

  public EnvelopedDataStream(InputStream is) throws PKCSException, IOException {
    super();
    readFrom(is);
  }

  public EnvelopedDataStream(InputStream data, AlgorithmID encAlg)
      throws AlgorithmNotFoundException {
    super();

    encryptedContentInfo = new EncryptedContentInfoStream(ObjectID.pkcs7Data, data);
    cipherParams = encryptedContentInfo.createKey(encAlg);
  }

  public EnvelopedDataStream(RecipientInfo[] recipients,
                             EncryptedContentInfoStream encInfo) {
    super();

    this.recipients = ArrayUtils.toVector(recipients);
    encryptedContentInfo = encInfo;
  }

  @Override
  public ObjectID getContentType() {
    return ObjectID.pkcs7EnvelopedData;
  }

  @Override
  public String describe(boolean detail) {
    StringBuffer sb = new StringBuffer();

    sb.append("\ubc84\uc804: " + version + "\n");

    if (detail) {
      for (int i = 0; i < recipients.size(); i++) {
        sb.append("\n\uc218\uc2e0\uc790 \uc815\ubcf4 " + (i + 1) + ": {\n");
        sb.append(((RecipientInfo) recipients.elementAt(i)).toString());
        sb.append("\n}");
      }
    } else {
      // The summary form prints only the recipient count, not the entries.
      sb.append("\n\uc218\uc2e0\uc790 \uc815\ubcf4: " + recipients.size() + "\n");
    }

    return sb.append("\n\uc554\ud638\ud654\ub41c \ub0b4\uc6a9 \uc815\ubcf4: {\n")
        .append(encryptedContentInfo.toString() + "}").toString();
  }

  @Override
  public void readFrom(InputStream is) throws PKCSException, IOException {
    // An existing DERInputStream is reused instead of being wrapped a second time.
    DERInputStream dis = (is instanceof DERInputStream) ? (DERInputStream) is : new DERInputStream(is);
    dis = dis.readSequence();

    // \ubc84\uc804
    version = dis.readInteger().intValue();

    // \uc218\uc2e0\uc790 \uc815\ubcf4
    try {
      // The next element is decoded whole, turned into RecipientInfo objects and stored in a new
      // vector that replaces any recipients added earlier.
      recipients = ArrayUtils.toVector((RecipientInfo[]) SEQUENCE.decodeArray(DERCoder.decode(dis),
          RecipientInfo.class));
    } catch (ASN1Exception e) {
      throw new PKCSException("\uc218\uc2e0\uc790 \uc815\ubcf4 \ud30c\uc2f1 \uc624\ub958 \ubc1c\uc0dd!");
    }

    // \uc554\ud638\ud654\ub41c \ub0b4\uc6a9 \uc815\ubcf4
    encryptedContentInfo = new EncryptedContentInfoStream(dis);
  }

  public void write(OutputStream os) throws IOException {
    try {
      DERCoder.encodeTo(toASN1(), os);
    } catch (PKCSException e) {
      // PKCS errors are rethrown as IOException carrying the original exception's toString text.
      throw new IOException(e.toString());
    }
  }

  public void writeWithLevel(OutputStream os, int level) throws IOException {
    try {
      // Like write, but passes the caller's level to encodeAt instead of the -1 that toASN1 uses.
      DERCoder.encodeTo(encodeAt(level), os);
    } catch (PKCSException e) {
      throw new IOException(e.toString());
    }
  }

  public void decryptWithRecipient(PrivateKey2 privateKey, int recipientIndex)
      throws AlgorithmNotFoundException, InvalidKeyException2, PKCSException {
    // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside the recipient
    // vector.
    SecretKey ckey = ((RecipientInfo) recipients.elementAt(recipientIndex)).decrypt(privateKey);
    encryptedContentInfo.initCipherFromParams(ckey);
  }

  public void addRecipient(RecipientInfo info) {
    // Vector keeps duplicates, so adding the same info twice leaves two entries to encrypt and
    // encode.
    recipients.addElement(info);
  }

  public void setRecipients(RecipientInfo[] recipients) {
    // Replaces the whole vector and discards recipients added before.
    this.recipients = ArrayUtils.toVector(recipients);
  }

  @Override
  public ASN1 toASN1() throws PKCSException {
    return encodeAt(-1);
  }

  public void setDecryptKey(Key2 key) throws AlgorithmNotFoundException, InvalidKeyException2, PKCSException {
    encryptedContentInfo.initCipherFromParams(key);
  }

  protected ASN1 encodeAt(int level) throws PKCSException {
    if (recipients == null) {
      throw new PKCSException("\uc218\uc2e0\uc790\uac00 \uba85\uc2dc\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.");
    }
    // The content key is encrypted again for every recipient on each encode, so recipients added
    // after construction are covered as long as they are added before encoding.
    if (cipherParams != null) {
      Enumeration enumeration = recipients.elements();

      while (enumeration.hasMoreElements()) {
        RecipientInfo ri = (RecipientInfo) enumeration.nextElement();

        ri.encrypt(cipherParams);
      }
    }

    encryptedContentInfo.setBlockSize(level);

    // Passes true to the SEQUENCE constructor, where the in-memory subclass uses the no-argument
    // form.
    Constructed asn1 = new SEQUENCE(true);
    try {
      asn1.addComponent(new INTEGER(version));
      asn1.addComponent(new SET(recipients));
      asn1.addComponent(encryptedContentInfo.toASN1());
    } catch (ASN1Exception e) {
      throw new PKCSException(e.toString());
    }

    return asn1;
  }

  public int getVersion() {
    return version;
  }

  public InputStream getContentStream() {
    return encryptedContentInfo.openStream();
  }

  public Object getEncryptedContentInfo() {
    return encryptedContentInfo;
  }

  public RecipientInfo[] getRecipients() {
    // Returns a new array built from the vector.
    return (RecipientInfo[]) ArrayUtils.toArray(recipients, RecipientInfo.class);
  }

  @Override
  public String toString() {
    // Uses the summary form, which lists the recipient count rather than each recipient.
    return describe(false);
  }
}
