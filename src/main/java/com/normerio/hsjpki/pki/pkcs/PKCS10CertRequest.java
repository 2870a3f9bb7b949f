/*
 * Builds, signs, parses and verifies a PKCS#10 certification request. A request is either
 * assembled from a public key and subject name, optionally given attributes, and then signed, or
 * parsed from encoded bytes or a stream, which fills version, subject, key and attributes from the
 * first component of the encoding. Signing encodes the request info, signs its DER bytes and
 * stores the whole signed structure in the encoded field. getEncoded, writeTo, getDigest and
 * verify all read that field, so a newly built request must be signed before any of them is
 * called.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.Signature;
import com.normerio.hsjpki.crypto.SignatureException;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Attribute;
import com.normerio.hsjpki.pki.asn1.BitString;
import com.normerio.hsjpki.pki.asn1.ConSpec;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.Name;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.asn1.SET;
import com.normerio.hsjpki.pki.exception.ArrayUtils;
import com.normerio.hsjpki.pki.x509.X509PublicKeyInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;

/********************************************************************************************
 * 인증서 요청(PKCS#10) 메시지를 나타낸다.
 *
 * <br/><br/>
 *
 * <b>관련규격</b>
 * <ul>
 * 	  <li>RSA SECURITY Public Key Cryptography Standards #10</li>
 * </ul>
 *******************************************************************************************/
public class PKCS10CertRequest implements Serializable, CertificateRequest {

	/**
	 * Written as the first INTEGER of the request info; new requests use 0, parsed ones take the
	 * decoded value narrowed with intValue.
	 */
	private int version;		//버전
	private PublicKey2 publicKey;	//공개키
	private Name subject;		//소유자 DN
	/**
	 * Null means the tagged attribute element is left out of the encoding; otherwise entries keep
	 * the order in which they were added.
	 */
	private Attribute[] attributes;			//기타 정보
	private Signature signer;		//서명연산엔진

	/**
	 * Set only by sign or verify; parsing leaves it null, so toString omits it until verify has
	 * run.
	 */
	private AlgorithmID signatureAlgorithm;
	/**
	 * Holds the full signed structure: component 0 is the request info, 1 the algorithm
	 * identifier, 2 the signature bit string. It is null until sign or parsing sets it.
	 */
	private ASN1Info encoded;	//ASN.1 인코딩
	/**
	 * Attribute class resolved on the first attribute parse and reused afterwards.
	 */
	private Class attributeClass;


	//===========================================================================
	//생성자
	//===========================================================================

	//생성자
	public PKCS10CertRequest(PublicKey2 pubKey, Name subject) {
		version = 0;
		publicKey = pubKey;
		this.subject = subject;
	}

	//생성자
	public PKCS10CertRequest(InputStream source) throws PKCSException, IOException {
		try {
			// ASN.1 errors from reading or parsing surface as PKCSException, while stream
			// IOExceptions pass through unchanged.
			encoded = new ASN1Info(source);
			parseFields();
		} catch(ASN1Exception e) { throw new PKCSException(e.toString()); }
	}

	//생성자
	public PKCS10CertRequest(byte[] encoded) throws PKCSException {
		try {
			this.encoded = new ASN1Info(encoded);
			parseFields();
		} catch(ASN1Exception e) { throw new PKCSException(e.toString()); }
	}

	/**
	 * Turns a missing class into the unchecked NoClassDefFoundError, so callers need not declare
	 * ClassNotFoundException.
	 */
	private static Class loadClass(String cn) {
		try {return Class.forName(cn); } catch(ClassNotFoundException e) { throw new NoClassDefFoundError(e.getMessage()); }
	}

	//===============================================================
	//인증서요청메시지 정보 세팅 및 얻기
	//===============================================================

	private ASN1 buildRequestInfo() throws ASN1Exception {
		final Constructed request = new SEQUENCE();
		request.addComponent2(new INTEGER(version));
		request.addComponent2(subject.toAsn1());
		// The key's encoding is decoded back into an ASN.1 tree so it nests as a structure rather
		// than as opaque bytes.
		request.addComponent2(DERCoder.decode(publicKey.getEncoded()));
		// With attributes the info has four components, without them three; parseFields relies on
		// this count.
		if (attributes != null)
			request.addComponent2(new ConSpec(0, new SET(attributes), true));
		return request;
	}

	//======================================================================================
	//부호화된 정보로부터 인증서요청메시지 정보를 파싱한다.
	//======================================================================================
	private void parseFields() throws PKCSException {
		try {
			final ASN1 p10ri = encoded.getComponentAt(0);
			version = ((BigInteger)p10ri.getComponentAt2(0).getValue()).intValue();
			subject = new Name(p10ri.getComponentAt2(1));
			try {
				publicKey = X509PublicKeyInfo.decodePublicKey(p10ri.getComponentAt2(2));
				// A fourth component exists only when attributes were encoded.
				if (p10ri.countComponents2() > 3) {
					final ConSpec attCspec = (ConSpec)p10ri.getComponentAt2(3);
					// The tagged contents are read as a sequence so they decode as a list of
					// attributes.
					attCspec.setImplicitType(ASN1Type.sequenceType);
					// Any context tag other than 0 is rejected.
					if (attCspec.getType().getTagNumber() != 0)
						throw new PKCSException(attCspec.getType().getTagNumber() + "는 알 수 없는 ConSpec 태그입니다.");
					final ASN1 attList = (ASN1)attCspec.getValue();
					Class attClass;
					if (attributeClass == null) { attClass = loadClass("com.normerio.hsjpki.pki.asn1.Attribute"); attributeClass = attClass; }
					else
						attClass = attributeClass;
					// Each list element is decoded into an instance of the attribute class.
					attributes = (Attribute[])SEQUENCE.decodeArray(attList, attClass);
				}
			}
			catch(ASN1Exception e) { throw new PKCSException("PublicKey를 생성할 수 없습니다: " + e.toString()); }
			catch(InvalidKeyException2 e) { throw new PKCSException(e.toString());}
		}
		catch(ASN1Exception e) { throw new PKCSException(e.toString()); }
	}

	//===========================================================================
	//공개키 얻기
	//===========================================================================

	//공개키 정보를 리턴한다.
	@Override
	public PublicKey2 getPublicKey() { return publicKey; }

	//===========================================================================
	//전자서명 생성
	//===========================================================================

	/*******************************************************************************************
	* 인증서요청메시지 정보에 대하여 전자서명을 한다.
	*
	* @param algorithmID 전자서명 알고리듬 식별자-
      	수신자가 인증서요청에 대한 전자서명을 검증하기 위해서는 여기에서 사용된 알고리즘의 종류를 알고 있어야 한다.
      	이 값을 수신자가 알고 있어야 하기 때문에 요청 메시지에 기록해 두는 것이다.
	* @param signerKey 전자서명을 생성하기 위한 개인키
   	******************************************************************************************/
	public void sign(AlgorithmID algorithmID, PrivateKey2 signerKey)
	throws AlgorithmNotFoundException, SignatureException, InvalidKeyException2 {
		// The algorithm is recorded before the engine lookup, so a failed lookup still leaves it
		// changed.
		signatureAlgorithm = algorithmID;
		signer = (Signature)algorithmID.findEngine();
		try {
			final ASN1 reqInfo = buildRequestInfo();
			signer.initSign(signerKey);
			// The signature covers only the DER encoding of the request info; the same info object
			// becomes the first component below.
			signer.update(new ASN1Info(reqInfo).getEncoded());
			final BitString signature = new BitString(signer.sign());
			final Constructed p10req = new SEQUENCE();
			p10req.addComponent2(reqInfo);
			p10req.addComponent2(signatureAlgorithm.toAsn1());
			p10req.addComponent2(signature);
			// Replaces any earlier encoding; attributes added after this are not encoded until
			// sign is called again.
			encoded = new ASN1Info(p10req);
		}
		catch(ASN1Exception e) { throw new SignatureException("PKCS#10 인증서 요청을 서명할 수 없습니다."); }
	}

	//=======================================================================================
	//기타 정보를 설정한다.
	//=======================================================================================
	public void addAttribute(Attribute attribute) {
		// The first attribute creates a one-element array.
		if (attributes == null) {
			attributes = new Attribute[1];
			attributes[0] = attribute;
			return;
		}
		// Each add copies the whole array into one longer by one; with 2 attributes the new array
		// has length 3 and the new entry goes to index 2.
		final Attribute[] newAtt = new Attribute[attributes.length + 1];
		System.arraycopy(attributes, 0, newAtt, 0, attributes.length);
		newAtt[attributes.length] = attribute;
		attributes = newAtt;
	}

	//===========================================================================
	//부호화된 인증서요청 (PKCS#10) 메시지 정보를 OutputStream에 기록한다.
	//===========================================================================
	public void writeTo(OutputStream out) throws IOException { encoded.write(out); }
	//기타정보를 한번에 세팅한다.
	public void setAttributes(Attribute[] a) { attributes = a; }
	//부호화된 인증서요청메시지 정보를 리턴한다.
	public byte[] getEncoded() { return encoded.getEncoded(); }
	//버전을 리턴한다.
	public int getVersion() { return version; }

	//인증서요청메시지 정보에 대한 해쉬값을 리턴한다.
	public byte[] getDigest() {
		// Computed over the current encoding, so it fails with a NullPointerException before sign
		// or parsing.
		return encoded.computeMd5();
	}

	//기타 정보를 반환한다.
	public Attribute[] getAttributes() { return attributes; }

	//전자서명생성시 사용한 알고리듬 식별자를 리턴한다.
	public AlgorithmID getSignatureAlgorithm() { return signatureAlgorithm; }

	/********************************************************************************************
	* 전자서명을 검증한다.
	*
	* @throws SignatureException 인증서요청 메시지 정보를 처리할 수 없을 때 발생된다.
	******************************************************************************************/
	@Override
	public boolean verify() throws SignatureException {
		try {
			// Algorithm and engine are re-read from the encoding, overwriting whatever sign set.
			signatureAlgorithm = new AlgorithmID(encoded.getComponentAt(1));
			signer = (Signature)signatureAlgorithm.findEngine();
			final byte[] sigBytes = (byte[])((BitString)encoded.getComponentAt(2)).getValue();
			// The signed bytes come from the encoding, but the key comes from the publicKey field,
			// whether parsed or passed to the constructor.
			final byte[] reqInfo = encoded.getSequenceBytes();
			signer.initVerify(publicKey);
			signer.update(reqInfo);
			// A mismatch returns false; malformed data, an unknown algorithm or an unusable key
			// are rethrown as SignatureException.
			return signer.verify(sigBytes);
		} catch(ASN1Exception e) { throw new SignatureException(e.getMessage());  }
			catch(AlgorithmNotFoundException e) { throw new SignatureException(e.getMessage());  }
			catch(InvalidKeyException2 e) { throw new SignatureException(e.getMessage());  }
	}

	//요청메시지정보의 정보를 문자열로 리턴한다.
	@Override
	public String toString() {
			final StringBuffer buff = new StringBuffer();
			buff.append("버전:" + version + "\n");
			if (subject != null)
				buff.append("소유자 DN: " + subject + "\n");
			if (signatureAlgorithm != null)
				buff.append("서명 알고리즘: " + signatureAlgorithm.toString() + "\n");
			if (publicKey != null)
				buff.append("[공개키]\n" + publicKey);
			if (attributes != null) {
				buff.append("[기타 정보]\n");
				for(int i = 0; i < attributes.length; i++)
					buff.append(attributes[i].toString());
			}
			// Only printed when an encoding exists, since getDigest reads it.
			if (encoded != null)
				buff.append("Fingerprint: " + ArrayUtils.fingerprint(getDigest()) + "\n");
			return buff.toString();
		}

		public Name getSubject() {
			return subject;
		}

}
