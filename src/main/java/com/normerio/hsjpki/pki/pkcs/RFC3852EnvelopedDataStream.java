/*
 * Represents enveloped data whose encrypted content is read or written as a stream through
 * EncryptedContentInfoStream, with its recipients kept in a Vector. To build a message, create the
 * content key from an AlgorithmID and add RecipientInfo objects. writeTo, writeEncoded and toASN1
 * all go through encode, which first wraps the content key for every recipient. readFrom consumes
 * the version, the recipients and the content info in that order. unlockWithRecipient or
 * setContentKey then sets up the content cipher, from a recipient's private key or from a known
 * key. recipients and encryptor are protected and shared with the RFC3852EnvelopedData subclass.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.SecretKey;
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

public class RFC3852EnvelopedDataStream implements ContentStream {

	/**
	 * Every constructor starts from an empty vector, so addRecipient works before any
	 * setRecipients call.
	 */
	protected RFC3852EnvelopedDataStream() {
		recipients = new Vector();
	}

	public RFC3852EnvelopedDataStream(InputStream inputstream) throws PKCSException, IOException {
		recipients = new Vector();
		this.readFrom(inputstream);
	}

	public RFC3852EnvelopedDataStream(InputStream inputstream, AlgorithmID algorithmid) throws AlgorithmNotFoundException {
		recipients = new Vector();
		contentInfo = new EncryptedContentInfoStream(ObjectID.data, inputstream);
		// The returned content-encryption key is stored for encode, which wraps it for each
		// recipient at write time.
		encryptor = contentInfo.createKey(algorithmid);
	}

	public RFC3852EnvelopedDataStream(RecipientInfo recipientInfos[], EncryptedContentInfoStream encryptedcontentinfostream) {
		recipients = new Vector();
		recipients = ArrayUtils.toVector(recipientInfos);
		contentInfo = encryptedcontentinfostream;
	}

	/**
	 * i is handed to the content info as its block size before it is serialized. The recipient SET
	 * sits between the version and the content, as in the subclass. Only a null recipients vector
	 * is rejected.
	 */
	protected ASN1 encode(int i) throws PKCSException {
		if (recipients == null)
			throw new PKCSException("수신자가 명시되지 않았습니다.");
		if (encryptor != null) {
			RecipientInfo recipientinfo;
			// The update clause calls encrypt after each element is fetched, so every recipient,
			// including ones added after construction, wraps the same key. An empty vector wraps
			// nothing.
			for (Enumeration enumeration = recipients.elements(); enumeration.hasMoreElements(); recipientinfo.encrypt(encryptor))
				recipientinfo = (RecipientInfo) enumeration.nextElement();

		}
		contentInfo.setBlockSize(i);
		Constructed sequence = new SEQUENCE(true);
		try {
			sequence.addComponent2(new INTEGER(version));
			sequence.addComponent2(new SET(recipients));
			sequence.addComponent2(contentInfo.toASN1());
			return sequence;
		} catch (ASN1Exception asn1exception) {
			throw new PKCSException(asn1exception.toString());
		}
	}

	@Override
	public ObjectID getContentType() {
		return ObjectID.envelopedData;
	}

	@Override
	public String describe(boolean flag) {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append((new StringBuilder()).append("버전: ").append(version).append("\n").toString());
		if (flag) {
			for (int i = 0; i < recipients.size(); i++) {
				stringbuffer.append((new StringBuilder()).append("\n수신자 정보 ").append(i + 1).append(": {\n").toString());
				stringbuffer.append(((RecipientInfo) recipients.elementAt(i)).toString());
				stringbuffer.append("\n}");
			}

		} else {
			stringbuffer.append((new StringBuilder()).append("\n수신자 정보: ").append(recipients.size()).append("\n").toString());
		}
		stringbuffer.append("\n암호화된 내용 정보: {\n");
		stringbuffer.append((new StringBuilder()).append(contentInfo.toString()).append("}").toString());
		return stringbuffer.toString();
	}

	public void unlockWithRecipient(PrivateKey2 pkv, int i) throws AlgorithmNotFoundException, InvalidKeyException2, PKCSException {
		// i indexes the recipient entry the private key matches. The secret key decrypted from it
		// initializes the stream cipher. An out-of-range i fails in Vector.elementAt.
		SecretKey secretkey = ((RecipientInfo) recipients.elementAt(i)).decrypt(pkv);
		contentInfo.initCipherFromParams(secretkey);
	}

	public void setContentKey(Key2 pkv) throws AlgorithmNotFoundException, InvalidKeyException2, PKCSException {
		contentInfo.initCipherFromParams(pkv);
	}

	public void addRecipient(RecipientInfo recipientinfo) {
		recipients.addElement(recipientinfo);
	}

	@Override
	public void readFrom(InputStream inputstream) throws PKCSException, IOException {
		DERInputStream derStream;
		if (inputstream instanceof DERInputStream)
			derStream = (DERInputStream) inputstream;
		else
			derStream = new DERInputStream(inputstream);
		derStream = derStream.readSequence();
		version = derStream.readInteger().intValue();
		try {
			if (false) {
				throw (ASN1Exception) null;
			}
			ASN1 asn1 = DERCoder.decode(derStream);
			Object decoded[] = SEQUENCE.decodeArray(asn1, RecipientInfo.class);
			recipients = ArrayUtils.toVector((RecipientInfo[]) decoded);
		} catch (ASN1Exception asn1exception) {
			throw new PKCSException("수신자 정보 파싱 오류 발생!");
		}
		contentInfo = new EncryptedContentInfoStream(derStream);
	}

	public void writeTo(OutputStream outputstream) throws IOException {
		try {
			DERCoder.encodeTo(toASN1(), outputstream);
		} catch (PKCSException pkcsexception) {
			throw new IOException(pkcsexception.toString());
		}
	}

	/**
	 * Unlike writeTo, which always uses -1, this lets the caller choose the block size passed to
	 * encode.
	 */
	public void writeEncoded(OutputStream outputstream, int i) throws IOException {
		try {
			DERCoder.encodeTo(encode(i), outputstream);
		} catch (PKCSException pkcsexception) {
			throw new IOException(pkcsexception.toString());
		}
	}

	public void setRecipients(RecipientInfo recipientInfos[]) {
		// Replaces the whole recipient list rather than appending to it.
		recipients = ArrayUtils.toVector(recipientInfos);
	}

	public int getVersion() {
		return version;
	}

	public InputStream getContentStream() {
		return contentInfo.openStream();
	}

	@Override
	public ASN1 toASN1() throws PKCSException {
		return encode(-1);
	}

	public Object getContentInfo() {
		return contentInfo;
	}

	public RecipientInfo[] getRecipients() {
		// Copies the vector into a new typed array, so resizing the array does not change
		// recipients.
		return (RecipientInfo[]) ArrayUtils.toArray(recipients, RecipientInfo.class);
	}

	@Override
	public String toString() {
		return describe(false);
	}

	/**
	 * Written first by encode. It is set only by readFrom and otherwise stays 0.
	 */
	int version;
	protected Vector recipients;
	private EncryptedContentInfoStream contentInfo;
	/**
	 * Content-encryption key. It is set only by the AlgorithmID constructors, and when null,
	 * encode leaves recipient infos unencrypted.
	 */
	protected SecretKey encryptor;
}
