/*
 * Builds and parses one signer entry of a PKCS#7 signature structure and computes its signature
 * while that entry is DER-encoded. Constructors pick the digest algorithm, the signature algorithm
 * and the default signed attributes from the key type. toAsn1 leaves the message-digest attribute
 * and the signature as empty octet strings registered with this object as notifier. notifyEvent
 * then fills them from digestProvider when they are encoded. fromAsn1 reads the same field order
 * back, and recoverDigest reverses an RSA-encrypted DigestInfo for verification.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.common.util.DateFormatUtils;
import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.crypto.GeneralCryptoException;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.MessageDigest2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.ProviderNotFoundException;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.Signature;
import com.normerio.hsjpki.crypto.SignatureException;
import com.normerio.hsjpki.crypto.provider.rsa.RSAPrivateKey;
import com.normerio.hsjpki.crypto.provider.wrappers.KcdsaPrivateKeyWrapper;
import com.normerio.hsjpki.crypto.spec.IvParameterSpec;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Notifier;
import com.normerio.hsjpki.pki.asn1.ASN1Structure;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Attribute;
import com.normerio.hsjpki.pki.asn1.ConSpec;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.asn1.SET;
import com.normerio.hsjpki.pki.asn1.UTCTime;
import com.normerio.hsjpki.pki.exception.ArrayUtils;
import com.normerio.hsjpki.process.ProviderConstants;
import com.normerio.hsjpki.toolkit.HSJUtil;

import java.math.BigInteger;
import java.util.Date;

public class SignerInfo implements ASN1Structure, ASN1Notifier {
	private int version;
	private IssuerAndSerialNumber issuerAndSerialNumber;
	private AlgorithmID digestAlgorithm;
	private AlgorithmID signatureAlgorithm;
	private Attribute authenticatedAttributes[];
	private Attribute unauthenticatedAttributes[];
	/**
	 * Null until notifyEvent computes it or fromAsn1 reads it; once set, notifyEvent reuses it
	 * instead of signing again.
	 */
	byte[] encryptedDigest;
	/**
	 * Nothing in this class assigns it, so it must be set before an encoding reaches either
	 * notifier event; it supplies the content digest and, for the enveloped types, the content
	 * cipher settings.
	 */
	DigestProvider digestProvider;
	private PrivateKey2 signingKey;
	/**
	 * Only the digest-plus-key constructor sets this, and only for RSAPrivateKey, so an RSA key
	 * given to another constructor is signed through the Cipher2 path.
	 */
	private boolean usesRsaKey = false;

	/**
	 * Defaults are version 1, digest shaAlias and rsaEncryption; other constructors and fromAsn1
	 * overwrite them.
	 */
	public SignerInfo() {
		version = 1;
		digestAlgorithm = AlgorithmID.shaAlias;
		signatureAlgorithm = AlgorithmID.rsaEncryption;
	}

	public SignerInfo(ASN1 sTree) {
		this();
		fromAsn1(sTree);
	}

	/**
	 * A KCDSA key only changes the signature algorithm here; no attributes are added, so the KCDSA
	 * signer receives the encoded DigestInfo.
	 */
	public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber,
			PrivateKey2 signingKey) {
		this();
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.signingKey = signingKey;
		if (signingKey instanceof KcdsaPrivateKeyWrapper) {
			this.signatureAlgorithm = AlgorithmID.kcdsaAlgorithm;
		}
	}

	public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber,
			AlgorithmID digestAlgorithm, PrivateKey2 signingKey) {
		this();
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.digestAlgorithm = digestAlgorithm;
		this.signingKey = signingKey;

		// Only RSA and KCDSA keys get default signed attributes; any other key leaves them null,
		// and the signature then covers the content digest directly.
		if (signingKey instanceof RSAPrivateKey) {
			usesRsaKey = true;
			signatureAlgorithm = AlgorithmID.rsaEncryption;
			Attribute attribs[] = { new Attribute(ObjectID.contentType,
					new ASN1[] { new ObjectID("1.2.840.113549.1.7.1") }) };
			setAuthenticatedAttributes(attribs);
		} else if (signingKey instanceof KcdsaPrivateKeyWrapper) {
			this.signatureAlgorithm = AlgorithmID.kcdsaAlgorithm;

			Attribute attribs[] = new Attribute[2];
			attribs[0] = new Attribute(ObjectID.contentType,
					new ASN1[] { new ObjectID("1.2.840.113549.1.7.1") });

			String dateFormat = "yyyyMMddHHmmss";
			String encodedTime = DateFormatUtils.format(new Date(),
					dateFormat);

			// A 14-digit yyyyMMddHHmmss string loses its two century digits, leaving 12 digits
			// plus "Z", the YYMMDDHHMMSSZ shape UTCTime expects.
			encodedTime = encodedTime.substring(2) + "Z";
			attribs[1] = new Attribute(ObjectID.signingTime,
					new ASN1[] { new UTCTime(encodedTime) });
			setAuthenticatedAttributes(attribs);
		}
	}

	/**
	 * Neither attributes nor usesRsaKey are set, so signing goes through the Cipher2 path unless
	 * the key is a KCDSA wrapper.
	 */
	public SignerInfo(IssuerAndSerialNumber issuerAndSerialNumber,
			AlgorithmID digestAlgorithm, AlgorithmID signatureAlgorithm,
			PrivateKey2 signingKey) {
		this();
		this.issuerAndSerialNumber = issuerAndSerialNumber;
		this.digestAlgorithm = digestAlgorithm;
		this.signatureAlgorithm = signatureAlgorithm;
		this.signingKey = signingKey;
	}

	@Override
	public ASN1 toAsn1() throws ASN1Exception {
		// Components are added in the PKCS#7 SignerInfo order: version, issuer and serial, digest
		// algorithm, optional [0] attributes, signature algorithm, signature, optional [1]
		// attributes.
		Constructed sTree = new SEQUENCE();
		try {
			sTree.addComponent2(new INTEGER(version));
			sTree.addComponent2(issuerAndSerialNumber.toASN1());
			sTree.addComponent2(digestAlgorithm.toAsn1());
			if (authenticatedAttributes != null
					&& authenticatedAttributes.length > 0) {
				ASN1 digestComponent = new OctetString();

				int len = authenticatedAttributes.length;
				boolean containedMessageDigest = false;
				// The scan keeps a repeated toAsn1 call from adding a second message-digest
				// attribute, since the first call stores the grown array in the field.
				for (int i = 0; i < len; i++) {
					if (authenticatedAttributes[i].getType().equals(
							ObjectID.messageDigest)) {
						containedMessageDigest = true;
						break;
					}
				}

				if (!containedMessageDigest) {
					// the digest value is filled in when the component is encoded
					digestComponent.addNotifier(this, 1);
					// The field is replaced by a copy one slot longer; the new last slot holds the
					// message-digest attribute, whose value comes from event 1.
					authenticatedAttributes = (Attribute[]) ArrayUtils
							.copyArray(authenticatedAttributes, len + 1);
					authenticatedAttributes[len] = new Attribute(
							ObjectID.messageDigest,
							new ASN1[] { digestComponent });
				}
				SET sSet = new SET(authenticatedAttributes);
				sTree.addComponent2(new ConSpec(0, sSet, true));
			}
			sTree.addComponent2(signatureAlgorithm.toAsn1());
			// Because the [0] set comes earlier in the sequence, encoding in order fills the
			// message digest before event 2 hashes the attributes that contain it.
			ASN1 encryptedDigestComponent = new OctetString();
			encryptedDigestComponent.addNotifier(this, 2);
			sTree.addComponent2(encryptedDigestComponent);
			if (unauthenticatedAttributes != null) {
				SET sSet = new SET(unauthenticatedAttributes);
				sTree.addComponent2(new ConSpec(1, sSet, true));
			}
		} catch (Exception e) {
			throw new ASN1Exception(e.toString());
		}
		return sTree;
	}

	@Override
	public void fromAsn1(ASN1 sTree) {
		try {
			version = ((BigInteger) sTree.getComponentAt2(0).getValue())
					.intValue();
			issuerAndSerialNumber = new IssuerAndSerialNumber(sTree
					.getComponentAt2(1));
			digestAlgorithm = new AlgorithmID(sTree.getComponentAt2(2));
			// Offset is 1 when the [0] attributes are present. Example: with attributes, the
			// signature algorithm is component 4, the signature 5 and unauthenticated attributes
			// 6; without them, 3, 4 and 5.
			int offset = 0;
			ASN1 cTree = sTree.getComponentAt2(3);
			// test if authenticated attributes are present
			if (cTree.isType(ASN1Type.contextSpecificTag128Type)) {
				// set the correct type so that we could parse as a sequence
				((ConSpec) cTree).setType(ASN1Type.sequenceType);
				authenticatedAttributes = (Attribute[]) SEQUENCE
						.decodeArray((ASN1) cTree.getValue(), Attribute.class);
				offset = 1;
			}
			signatureAlgorithm = new AlgorithmID(sTree
					.getComponentAt2(offset + 3));
			encryptedDigest = (byte[]) sTree.getComponentAt2(offset + 4)
					.getValue();
			// Any component past the signature can only be the [1] unauthenticated set.
			if (offset + 5 < sTree.countComponents2()) {
				cTree = (ConSpec) sTree.getComponentAt2(offset + 5);
				((ConSpec) cTree).setType(ASN1Type.sequenceType);
				unauthenticatedAttributes = (Attribute[]) SEQUENCE.decodeArray(
						(ASN1) cTree.getValue(), Attribute.class);
			}
		} catch (Exception e) {
			// sneakyThrow lets the checked ASN1Exception leave a method whose interface signature
			// declares no exception.
			throw sneakyThrow(new ASN1Exception(e.toString()));
		}
	}

	/*
	 * Called when a notified component is encoded: event 1 fills in the
	 * message digest attribute, event 2 the encrypted digest (signature).
	 */
	@Override
	public void notifyEvent(ASN1 sTree, int eventID) throws ASN1Exception {
		try {
			// this is the case we're handling the authenticated attributes.
			if (eventID == 1) {
				// Event 1 stores the digest of the content itself, taken from digestProvider.
				sTree.setValue(digestProvider.computeDigest(digestAlgorithm));
			} else if (eventID == 2) {
				// A signature that is already known is written as is; this covers re-encoding and
				// entries read by fromAsn1.
				if (encryptedDigest == null) {
					byte[] digVal;
					// With no signed attributes the content digest is signed; otherwise the digest
					// covers the DER encoding of the attributes as a SET.
					if (authenticatedAttributes == null || authenticatedAttributes.length == 0) {
						digVal = digestProvider
								.computeDigest(digestAlgorithm);
					} else {
						// Create a MessageDigest instance
						final MessageDigest2 md = MessageDigest2
								.getInstance(digestAlgorithm.getAlgorithmName(),
										"hsjpki");

						// Digest the DER encoded version of the signed
						// attributes, encoded as a SET
						digVal = md
								.digest(DERCoder.encode(new SET(
										authenticatedAttributes)));
					}
					// The DigestInfo wraps digVal with its algorithm and is the input of the
					// Cipher2 path and of both signers when there are no attributes.
					DigestInfo dInfo = new DigestInfo(digestAlgorithm,
							digVal);

					// The signer is chosen by the digest's engine name: "SHA"/"SHA1" give SHA-1,
					// "SHA256" gives SHA-256.
					if(signingKey instanceof KcdsaPrivateKeyWrapper) {
						Signature signer = null;
						String digest = digestAlgorithm.getAlgorithmName();
						
						if (digest.equals("SHA")) //$NON-NLS-1$
							signer = Signature.getInstance(
									"SHA-1/KCDSA", ProviderConstants.PROVIDER_NAME); //$NON-NLS-1$
						else if (digest.equals("SHA1")) //$NON-NLS-1$
							signer = Signature.getInstance(
									"SHA-1/KCDSA", ProviderConstants.PROVIDER_NAME); //$NON-NLS-1$
						else if (digest.equals("SHA256")) //$NON-NLS-1$
							signer = Signature.getInstance(
									"SHA-256/KCDSA", ProviderConstants.PROVIDER_NAME); //$NON-NLS-1$
						
						// When attributes exist, the signer receives their DER SET encoding, not
						// the DigestInfo.
						signer.initSign(signingKey);
						if (authenticatedAttributes == null || authenticatedAttributes.length == 0)
							signer.update(dInfo.getEncoded());
						else {
							signer.update(DERCoder.encode(new SET(authenticatedAttributes)));
						}
						encryptedDigest = signer.sign();
						System.out.println("KCDSA SIG=["+HSJUtil.bin2str( encryptedDigest )+"]");
						
					}
					// RSA키 처리.
					else if (usesRsaKey) {
						// Any digest name other than "SHA" selects SHA-256 here.
						Signature signer = null;
						String digest = digestAlgorithm.getAlgorithmName();

						// Any digest name other than "SHA" signs with SHA-256.
						if (digest.equals("SHA"))
							signer = Signature.getInstance(
									"SHA-1/RSA", ProviderConstants.PROVIDER_NAME);
						else if (digest.equals("SHA256"))
							signer = Signature.getInstance(
									"SHA-256/RSA", ProviderConstants.PROVIDER_NAME);
						else
							signer = Signature.getInstance(
									"SHA-256/RSA", ProviderConstants.PROVIDER_NAME);

						signer.initSign(signingKey);
						if (authenticatedAttributes == null || authenticatedAttributes.length == 0)
							signer.update(dInfo.getEncoded());
						else {
							signer.update(DERCoder.encode(new SET(authenticatedAttributes)));
						}
						encryptedDigest = signer.sign();
						System.out.println("RSA SIG=["+HSJUtil.bin2str( encryptedDigest )+"]");
						

					} else {
						// Encrypt the digest info using the signing key provided
						// with RSA.
						// .. We set the block type 1 to indicate a signing key
						// operation.
						Cipher2 cipher = Cipher2.getInstance( 
								"RSA/1/PKCS1Padding", "hsjpki" );
						// Mode 1 with the private key applies PKCS#1 block type 1 to the encoded
						// DigestInfo.
						cipher.init(1, signingKey);
						encryptedDigest = cipher.doFinal(dInfo.getEncoded());
					}
					/*
					 * for signed and enveloped data the signature is also
					 * encrypted with the content encryption key
					 */
					if (this.digestProvider instanceof SignedAndEnvelopedData
							|| this.digestProvider instanceof SignedAndEnvelopedDataStream) {
						SignedAndEnvelopedData data;
						Cipher2 cipher;
						AlgorithmID encryptionAlgorithm;
						IvParameterSpec paramSpec;
						// The in-memory type uses its contentKey, while the stream type passes its
						// cipher field as the key; both take the IV from the content algorithm
						// parameters.
						if (this.digestProvider instanceof SignedAndEnvelopedData) {
							data = (SignedAndEnvelopedData) this.digestProvider;
							encryptionAlgorithm = data.encryptedContentInfo
									.getContentAlgorithm();
							paramSpec = new IvParameterSpec(
									(byte[]) encryptionAlgorithm
											.getParameters().getValue());
							cipher = Cipher2.getInstance(encryptionAlgorithm
									.getAlgorithmName(), "hsjpki");
							cipher.init(1,
									data.contentKey, paramSpec, null);
							encryptedDigest = cipher
									.doFinal(encryptedDigest);
						} else {
							SignedAndEnvelopedDataStream streamData = (SignedAndEnvelopedDataStream) this.digestProvider;
							encryptionAlgorithm = streamData.encryptedContent
									.getContentAlgorithm();
							paramSpec = new IvParameterSpec(
									(byte[]) encryptionAlgorithm
											.getParameters().getValue());
							cipher = Cipher2.getInstance(encryptionAlgorithm
									.getAlgorithmName(), "hsjpki");
							cipher.init(1,
									streamData.cipher, paramSpec, null);
							encryptedDigest = cipher
									.doFinal(encryptedDigest);
						}
					}
				}
				// Whichever path ran, the resulting bytes become the value of the placeholder
				// octet string.
				sTree.setValue(encryptedDigest);
			}
		} catch (Exception e) {
			// Any failure in digesting, signing or the second encryption ends the encoding with an
			// ASN1Exception.
			throw new ASN1Exception("다이제스트를 암호화할 수 없습니다: " + e.getMessage());
		}
	}

	/**
	 * The stored array itself is returned, so changes to it change what toAsn1 encodes.
	 */
	public Attribute[] getAuthenticatedAttributes() {
		return authenticatedAttributes;
	}

	public AlgorithmID getSignatureAlgorithm() {
		return signatureAlgorithm;
	}

	public IssuerAndSerialNumber getIssuerAndSerialNumber() {
		return issuerAndSerialNumber;
	}

	public AlgorithmID getDigestAlgorithm() {
		return digestAlgorithm;
	}

	public Attribute[] getUnauthenticatedAttributes() {
		return unauthenticatedAttributes;
	}

	public int getVersion() {
		return version;
	}

	public byte[] getEncryptedDigest() {
		return encryptedDigest;
	}

	/**
	 * The reference is stored as given; toAsn1 may later replace it with a copy that has a
	 * message-digest attribute appended.
	 */
	public void setAuthenticatedAttributes(Attribute[] attributes) {
		this.authenticatedAttributes = attributes;
	}

	/* recovers the digest from the encrypted digest, for verification */
	public byte[] recoverDigest(PublicKey2 publicKey)
			throws SignatureException, InvalidKeyException2 {
		// Mode 2 with the public key reverses the block type 1 operation, then the decoded
		// DigestInfo yields the digest; the four checked failures become SignatureException.
		try {
			Cipher2 cipher = Cipher2.getInstance( 
					"RSA/1/PKCS1Padding", "hsjpki" );
			cipher.init(2, publicKey);
			DigestInfo dInfo = new DigestInfo(DERCoder.decode(cipher
					.doFinal(encryptedDigest)));
			return dInfo.getDigest();
		} catch (AlgorithmNotFoundException e) {
			throw new SignatureException(e.toString());
		} catch (ProviderNotFoundException e) {
			throw new SignatureException(e.toString());
		} catch (GeneralCryptoException e) {
			throw new SignatureException(e.toString());
		} catch (ASN1Exception e) {
			throw new SignatureException(e.toString());
		}
	}

	public void setUnauthenticatedAttributes(Attribute[] attributes) {
		this.unauthenticatedAttributes = attributes;
	}

	@Override
	public String toString() {
		return describe(false);
	}

	public String describe(boolean expansion) {
		StringBuffer b = new StringBuffer();
		b.append("버전: " + version + "\n");
		b.append(issuerAndSerialNumber);
		b.append("다이제스트 알고리즘: " + digestAlgorithm + "\n");
		b.append("다이제스트 암호화 알고리즘: " + signatureAlgorithm + "\n");
        // For a signature, the length and the first five bytes are shown; otherwise a not-yet-set
        // notice.
        b.append((encryptedDigest!=null) ?
        		"암호화된 다이제스트: "+ encryptedDigest.length+" 바이트 ["+
                    ArrayUtils.copyRange( encryptedDigest, 0, 5 )+"...]\n" :
                "암호화된 다이제스트가 아직 설정되지 않았습니다.\n");
		if (authenticatedAttributes != null) {
			b.append("인증 속성:\n");
			for (int i = 0; i < authenticatedAttributes.length; i++)
				b.append(authenticatedAttributes[i].toString());
		}
		if (unauthenticatedAttributes != null) {
			b.append("비인증 속성:\n");
			for (int i = 0; i < unauthenticatedAttributes.length; i++)
				b.append(unauthenticatedAttributes[i].toString());
		}
		return b.toString();
	}

	// throws a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original exception is thrown unchanged; the
		// RuntimeException return type lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}

}
