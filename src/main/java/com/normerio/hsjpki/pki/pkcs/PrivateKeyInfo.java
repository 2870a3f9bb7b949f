/*
 * Holds a PKCS#8 private key as a parsed ASN.1 tree plus its decoded fields, and leaves the
 * key-specific part to subclasses. The constructors and fromAsn1 load the tree into info and call
 * parse. parse reads the version and the AlgorithmID, passes the key octets to parseKeyData, then
 * reads any [0] attribute set. Encoding runs the other way: getEncoded and writeTo call buildAsn1,
 * which rebuilds info from the fields and from getKeyData, so subclass state and attribute edits
 * are picked up on every call. The static fromBytes and fromAsn12 hand the DER to a KeyFactory2
 * from the hsjpki provider to produce a concrete key instead.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.KeyFactory2;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.ProviderNotFoundException;
import com.normerio.hsjpki.crypto.spec.InvalidKeySpecException;
import com.normerio.hsjpki.crypto.spec.PKCS8EncodedKeySpec;
import com.normerio.hsjpki.pki.exception.ByteArrayUtil;
import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.ASN1Structure;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.Attribute;
import com.normerio.hsjpki.pki.asn1.BitString;
import com.normerio.hsjpki.pki.asn1.ConSpec;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.asn1.SET;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.Arrays;

abstract public class PrivateKeyInfo implements Serializable, PrivateKey2, ASN1Structure {

	protected PrivateKeyInfo() {
	}

	/**
	 * An ASN1Exception from loading the tree is wrapped here, while failures inside parse already
	 * arrive as InvalidKeyException2.
	 */
	public PrivateKeyInfo(ASN1 asn1) throws InvalidKeyException2 {
		try {
			if (false) {
				throw (ASN1Exception) null;
			}
			this.info = new ASN1Info(asn1);
			this.parse();
		} catch (ASN1Exception e) {
			throw new InvalidKeyException2("개인키 정보가 없습니다: " + e.toString());
		}
	}

	public PrivateKeyInfo(InputStream inputstream) throws InvalidKeyException2, IOException {
		try {
			this.info = new ASN1Info(inputstream);
			this.parse();
		} catch (ASN1Exception e) {
			throw new InvalidKeyException2("개인키 정보가 없습니다: " + e.toString());
		}
	}

	public PrivateKeyInfo(byte bytes[]) throws InvalidKeyException2 {
		try {
			info = new ASN1Info(bytes);
			this.parse();
		} catch (ASN1Exception e) {
			throw new InvalidKeyException2("개인키 정보가 없습니다: " + e.toString());
		}
	};

	/**
	 * A missing class becomes NoClassDefFoundError, which is an Error, so the catch of Exception
	 * in parse does not convert it.
	 */
	private static Class loadClass(String str) {
		try {
			return Class.forName(str);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	/**
	 * Re-encodes the tree to DER for a PKCS8EncodedKeySpec. It may also pull extra key bits from
	 * the attributes, then lets the algorithm's KeyFactory2 build the key. Each checked failure is
	 * reported as InvalidKeyException2.
	 */
	public static PrivateKey2 fromAsn12(ASN1 asn1) throws InvalidKeyException2 {
		AlgorithmID algorithmid = null;
		try {
			if (false) {
				throw (ASN1Exception) null;
			}
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(DERCoder.encode(asn1));
			byte keyBits[] = null;
			// keyBits are set only when the fourth field has exactly one child, that child has
			// two, and the second of those is a SET with one member. That member's BitString value
			// is then used. Any other shape leaves keyBits null.
			if (asn1.countComponents2() == 4) {
				ASN1 component = asn1.getComponentAt2(3);
				if (component.countComponents2() == 1) {
					component = component.getComponentAt2(0);
					if (component.countComponents2() == 2) {
						Constructed set = (SET) component.getComponentAt2(1);
						if (set.countComponents2() == 1) {
							BitString bitstring = (BitString) set.getComponentAt2(0);
							if (bitstring != null)
								keyBits = (byte[]) bitstring.getValue();
						}
					}
				}
			}
			// The second top-level field is the AlgorithmID. It is set before getInstance can
			// fail, so the catch blocks below can put its OID in the message.
			algorithmid = new AlgorithmID(asn1.getComponentAt2(1));
			return KeyFactory2.getInstance(algorithmid.getAlgorithmName(), "hsjpki").generatePrivate(keySpec, keyBits);
		} catch (AlgorithmNotFoundException e) {
			throw new InvalidKeyException2((new StringBuilder()).append(algorithmid.getOidNumber()).append(" 공개키 알고리즘의 구현이 없습니다.").toString());
		} catch (ProviderNotFoundException e) {
			throw new InvalidKeyException2((new StringBuilder()).append(algorithmid.getOidNumber()).append("에 대한 hsjpki 제공자가 없습니다.").toString());
		} catch (InvalidKeySpecException e) {
			throw new InvalidKeyException2("개인키 정보를 파싱할 수 없습니다.");
		} catch (ASN1Exception e) {
			throw new InvalidKeyException2("개인키 정보를 파싱할 수 없습니다.");
		}
	}

	public static PrivateKey2 fromBytes(byte bytes[]) throws InvalidKeyException2 {
		try {
			return fromAsn12(DERCoder.decode(bytes));
		} catch (ASN1Exception e) {
			throw new InvalidKeyException2("개인키 정보를 파싱할 수 없습니다.");
		}
	}

	/**
	 * Reloads info from an object stream and reparses it, mapping both failure kinds to
	 * IOException.
	 */
	private void restoreFrom(ObjectInputStream objectinputstream) throws IOException {
		try {
			info = new ASN1Info(objectinputstream);
			this.parse();
		} catch (ASN1Exception e) {
			throw new IOException("개인키 정보를 복구할 수 없습니다: " + e.toString());
		} catch (InvalidKeyException2 e) {
			throw new IOException("개인키 정보를 복구할 수 없습니다: " + e.toString());
		}
	}

	/**
	 * Fields must appear in order: an INTEGER version, the AlgorithmID, then an OCTET STRING whose
	 * bytes go to the subclass. Any exception on the way, including bad casts, is rethrown as
	 * InvalidKeyException2.
	 */
	private void parse() throws InvalidKeyException2 {
		try {
			this.version = ((BigInteger) info.getComponentAt(0).getValue()).intValue();
			this.algorithm = new AlgorithmID(this.info.getComponentAt(1));
			this.parseKeyData(((byte[]) info.getComponentAt(2).getValue()));

			// A fourth field means attributes are present. With only three, attributes keeps its
			// current value.
			if (this.info.countComponents() > 3) {
				ASN1 attributesField = this.info.getComponentAt(3);
				((ConSpec) attributesField).setInnerType(ASN1Type.sequenceType);
				// The fourth field is cast to ConSpec, and its tag must be 0. Any other tag raises
				// PKCSException, which the catch below wraps.
				ASN1Type asn1type = attributesField.getType();
				int i = asn1type.getTagNumber();
				if (i != 0)
					throw new PKCSException((new StringBuilder()).append(asn1type.getTagNumber()).append("는 알 수 없는 ConSpec 태그입니다.").toString());
				ASN1 attributeSet = (ASN1) attributesField.getValue();
				// The Attribute class is looked up once per instance and reused on later parses of
				// the same object.
				Class class_ = attributeClass;
				if (class_ == null) {
					attributeClass = class_ = loadClass("com.normerio.hsjpki.pki.asn1.Attribute");
				}
				this.attributes = (Attribute[]) SEQUENCE.decodeArray(attributeSet, class_);
			}
		} catch (Exception e) {
			throw new InvalidKeyException2("개인키 정보가 없습니다: " + e.toString());
		}
	}

	@Override
	public ASN1 toAsn1() {
		return this.info.getRoot();
	}

	@Override
	public void fromAsn1(ASN1 asn1) {
		try {
			this.info = new ASN1Info(asn1);
			try {
				this.parse();
				return;
			} catch (InvalidKeyException2 e) {
				throw new ASN1Exception(e.toString());
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Grows the array by one on each call, copying the old entries. When no attributes exist yet,
	 * it starts a one-element array.
	 */
	public void addAttribute(Attribute attribute) {
		if (this.attributes == null) {
			this.attributes = new Attribute[1];
			this.attributes[0] = attribute;
			return;
		}
		Attribute extended[] = new Attribute[this.attributes.length + 1];
		System.arraycopy(this.attributes, 0, extended, 0, this.attributes.length);
		extended[this.attributes.length] = attribute;
		this.attributes = extended;
	}

	public void setAttributes(Attribute attributes[]) {
		this.attributes = attributes;
	}

	abstract public String getAlgorithmName();

	@Override
	public String getAlgorithm() {
		return getAlgorithmName();
	}

	public void writeTo(OutputStream outputstream) throws IOException {
		this.buildAsn1();
		info.write(outputstream);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof PrivateKey2))
			return false;
		else
			return ByteArrayUtil.areEqual(this.getEncoded(), ((PrivateKey2) obj).getEncoded());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(this.getEncoded());
	}

	abstract protected void parseKeyData(byte keyData[]) throws InvalidKeyException2;

	@Override
	public byte[] getEncoded() {
		this.buildAsn1();
		return info.getEncoded();
	}

	public Attribute[] getAttributes() {
		return attributes;
	}

	/**
	 * Builds SEQUENCE { version, algorithm, OCTET STRING of getKeyData(), optional [0] SET of
	 * attributes } and replaces info with it. An encoding error is thrown unchecked.
	 */
	protected void buildAsn1() {
		try {
			Constructed sequence = new SEQUENCE();
			sequence.addComponent2(new INTEGER(version));
			sequence.addComponent2(algorithm.toAsn1());
			sequence.addComponent2(new OctetString(getKeyData()));
			// When attributes is null, the [0] field is left out entirely, so setAttributes(null)
			// drops it from the next encoding.
			if (attributes != null)
				sequence.addComponent2(new ConSpec(0, new SET(attributes), true));
			info = new ASN1Info(sequence);
		} catch (ASN1Exception e) {
			throw new HsjpkiRuntimeException("부호화 오류 발생!");
		}
	}

	@Override
	public String getFormat() {
		return "PKCS#8";
	}

	abstract protected byte[] getKeyData();

	@Override
	public String toString() {
		StringBuffer stringbuffer = new StringBuffer();
		stringbuffer.append((new StringBuilder()).append("현재 개인키 정보는 ").append(algorithm.getOidNumber()).append(" 키를 포함하고 있습니다.").toString());
		return stringbuffer.toString();
	}

	// Rethrows a checked exception from a method that does not declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	protected AlgorithmID algorithm;
	/**
	 * Current ASN.1 form of the key: set by the constructors or fromAsn1, and replaced by each
	 * buildAsn1.
	 */
	private ASN1Info info;
	/**
	 * Set only by parse; with the protected constructor it stays 0 and is encoded that way.
	 */
	private int version;
	private Attribute attributes[];
	public byte encoded[];
	private Class attributeClass;
}
