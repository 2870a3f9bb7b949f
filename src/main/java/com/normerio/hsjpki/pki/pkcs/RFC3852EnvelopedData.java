/*
 * Keeps a whole enveloped-data message in memory: an EncryptedContentInfo over a byte array plus
 * the recipient list inherited from RFC3852EnvelopedDataStream. To send, the content-and-algorithm
 * constructor obtains the content key into encryptor and callers add recipients through the base
 * class. encode then wraps that key for every recipient before emitting the version, the recipient
 * SET and the encrypted content. To receive, the ASN1 and stream constructors run readFrom, and
 * afterwards unlockWithRecipient or setContentKey sets up the content cipher. The inherited
 * toASN1, writeTo and writeEncoded reach this class's encode, which also leaves the key, its
 * algorithm name and the encoded content info readable through getters.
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

public class RFC3852EnvelopedData extends RFC3852EnvelopedDataStream implements Content {

	/**
	 * The implicit superclass constructor has already created an empty recipients vector. Only the
	 * three outputs of encode are cleared here.
	 */
	protected RFC3852EnvelopedData() {
		contentKey = null;
		algorithmName = null;
		encodedContentInfo = null;
	}

	public RFC3852EnvelopedData(ASN1 asn1) throws PKCSException {
		contentKey = null;
		algorithmName = null;
		encodedContentInfo = null;
		this.readFromASN1(asn1);
	}

	public RFC3852EnvelopedData(InputStream inputstream) throws PKCSException, IOException {
		contentKey = null;
		algorithmName = null;
		encodedContentInfo = null;
		try {
			ASN1Info asn1info = new ASN1Info(inputstream);
			this.readFromASN1(asn1info.getRoot());
		} catch (ASN1Exception e) {
			throw new PKCSException(e.getMessage());
		}
	}

	public RFC3852EnvelopedData(byte content[], AlgorithmID algorithmid) throws AlgorithmNotFoundException {
		contentKey = null;
		algorithmName = null;
		encodedContentInfo = null;
		// Tags the content as plain data. createKey returns the content-encryption key, which is
		// kept in the inherited encryptor for encode to wrap per recipient.
		encryptedContentInfo = new EncryptedContentInfo(ObjectID.data, content);
		encryptor = encryptedContentInfo.createKey(algorithmid);
	}

	public RFC3852EnvelopedData(RecipientInfo recipientInfos[], EncryptedContentInfo encryptedcontentinfo) {
		contentKey = null;
		algorithmName = null;
		encodedContentInfo = null;
		// encryptor stays null with this constructor, so encode writes these recipient infos as
		// given, without encrypting anything into them.
		recipients = ArrayUtils.toVector(recipientInfos);
		encryptedContentInfo = encryptedcontentinfo;
	}

	@Override
	protected ASN1 encode(int i) throws PKCSException {
		if (recipients == null)
			throw new PKCSException("수신자가 명시되지 않았습니다.");
		if (encryptor != null) {
			RecipientInfo recipientinfo;
			// The update clause runs after each element is assigned, so every recipient's encrypt
			// is called exactly once with the same key.
			for (Enumeration enumeration = recipients.elements(); enumeration.hasMoreElements(); recipientinfo.encrypt(encryptor))
				recipientinfo = (RecipientInfo) enumeration.nextElement();

		}
		if (encryptor != null) {
			algorithmName = encryptor.getAlgorithm();
			// getAlgorithmNameValue and getContentKey stay null unless encode has run with an
			// encryptor present.
			contentKey = encryptor.getEncoded();
		}
		// This DER snapshot is taken before setBlockSize(i), and the content info is serialized
		// again below for the returned SEQUENCE.
		encodedContentInfo = DERCoder.encode(encryptedContentInfo.toASN1());
		encryptedContentInfo.setBlockSize(i);
		Constructed sequence = new SEQUENCE();
		try {
			sequence.addComponent2(new INTEGER(version));
			sequence.addComponent2(new SET(recipients));
			sequence.addComponent2(encryptedContentInfo.toASN1());
			return sequence;
		} catch (ASN1Exception asn1exception) {
			throw new PKCSException(asn1exception.toString());
		}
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
			stringbuffer.append((new StringBuilder()).append("수신자 정보: ").append(recipients.size()).append("\n").toString());
		}
		stringbuffer.append("\n암호화 내용 정보: {\n");
		stringbuffer.append((new StringBuilder()).append(encryptedContentInfo.toString()).append("}").toString());
		return stringbuffer.toString();
	}

	@Override
	public void unlockWithRecipient(PrivateKey2 pkv, int index) throws AlgorithmNotFoundException, InvalidKeyException2, PKCSException {
		SecretKey secretkey = ((RecipientInfo) recipients.elementAt(index)).decrypt(pkv);
		encryptedContentInfo.initCipherFromParams(secretkey);
	}

	@Override
	public void setContentKey(Key2 pkv) throws AlgorithmNotFoundException, InvalidKeyException2, PKCSException {
		encryptedContentInfo.initCipherFromParams(pkv);
	}

	@Override
	public void readFromASN1(ASN1 asn1) throws PKCSException {
		try {
			this.readFrom(new ByteArrayInputStream(DERCoder.encode(asn1)));
		} catch (IOException ioexception) {
			throw new PKCSException(ioexception.getMessage());
		}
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
			// Decodes just the next element, the SET of recipients. Any decoding error is reported
			// with a fixed message, and the original cause is dropped.
			ASN1 asn1 = DERCoder.decode(derStream);
			Object decoded[] = SEQUENCE.decodeArray(asn1, RecipientInfo.class);
			recipients = ArrayUtils.toVector((RecipientInfo[]) decoded);
		} catch (ASN1Exception asn1exception) {
			throw new PKCSException("수신자 정보 파싱 오류 발생!");
		}
		// Whatever remains in the sequence is parsed as the encrypted content info.
		encryptedContentInfo = new EncryptedContentInfo();
		encryptedContentInfo.parse(derStream);
	}

	public byte[] getEncodedContentInfo() {
		return encodedContentInfo;
	}

	public String getAlgorithmNameValue() {
		return algorithmName;
	}

	public byte[] getEncryptedContentBytes() {
		return encryptedContentInfo.getContent();
	}

	public byte[] getContentKey() {
		return contentKey;
	}

	@Override
	public InputStream getContentStream() {
		return encryptedContentInfo.openStream();
	}

	@Override
	public Object getContentInfo() {
		return encryptedContentInfo;
	}

	/**
	 * Serializes toASN1(), which calls encode(-1) and so also wraps the content key for recipients
	 * when an encryptor is set.
	 */
	public byte[] toDer() throws PKCSException {
		try {
			ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
			DERCoder.encodeTo(toASN1(), bytearrayoutputstream);
			return bytearrayoutputstream.toByteArray();
		} catch (IOException ioexception) {
			throw new PKCSException(ioexception.getMessage());
		}
	}

	private String algorithmName;
	private byte contentKey[];
	private byte encodedContentInfo[];
	/**
	 * Used by every override in this class instead of the base class's private contentInfo.
	 */
	private EncryptedContentInfo encryptedContentInfo;
}
