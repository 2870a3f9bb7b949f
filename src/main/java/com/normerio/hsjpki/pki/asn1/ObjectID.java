/*
 * Represents an object identifier as its dotted text, converting to and from the base-128 arc
 * encoding of its content octets. Two static tables map a dotted OID to a long name and, for
 * distinguished-name attribute types, to a short label. The static block and every named
 * constructor call fill them. getName and getShortName read them for all instances and fall back
 * to the dotted form. The public constants register their names as the class loads, so a decoded
 * OID with the same value prints with that name.
 */
package com.normerio.hsjpki.pki.asn1;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Hashtable;

/**
 * OBJECT IDENTIFIER. Equal when the dotted forms are equal. Names given to the (String, String)
 * constructor go into a registry shared by all instances, so an OID read from DER finds its name
 * (X509Certificate.verify asks the provider for the signature engine by that name).
 */
public class ObjectID extends ASN1 {

	// OID -> 이름, OID -> 짧은 이름 (DN 출력용). Declared before the constants below.
	private static final Hashtable names = new Hashtable();
	private static final Hashtable shortNames = new Hashtable();

	static {
		// Only OIDs listed in this block receive a short label; each call also sets the long name.
		shortName("2.5.4.3", "CN", "commonName");
		shortName("2.5.4.4", "SN", "surname");
		shortName("2.5.4.5", "SERIALNUMBER", "serialNumber");
		shortName("2.5.4.6", "C", "countryName");
		shortName("2.5.4.7", "L", "localityName");
		shortName("2.5.4.8", "ST", "stateOrProvinceName");
		shortName("2.5.4.9", "STREET", "streetAddress");
		shortName("2.5.4.10", "O", "organizationName");
		shortName("2.5.4.11", "OU", "organizationalUnitName");
		shortName("2.5.4.12", "T", "title");
		shortName("2.5.4.42", "GIVENNAME", "givenName");
		shortName("1.2.840.113549.1.9.1", "E", "emailAddress");
		shortName("0.9.2342.19200300.100.1.1", "UID", "userId");
		shortName("0.9.2342.19200300.100.1.25", "DC", "domainComponent");
	}

	public static final ObjectID data = new ObjectID("1.2.840.113549.1.7.1", "pkcs7-data");
	/**
	 * Aliases hold the same instance as the constant they name.
	 */
	public static final ObjectID pkcs7_data = data;
	public static final ObjectID pkcs7Data = data;
	public static final ObjectID signedData = new ObjectID("1.2.840.113549.1.7.2", "pkcs7-signedData");
	public static final ObjectID pkcs7_signedData = signedData;
	public static final ObjectID envelopedData = new ObjectID("1.2.840.113549.1.7.3", "pkcs7-envelopedData");
	public static final ObjectID pkcs7EnvelopedData = envelopedData;
	public static final ObjectID signedAndEnvelopedData = new ObjectID("1.2.840.113549.1.7.4",
			"pkcs7-signedAndEnvelopedData");
	public static final ObjectID digestedData = new ObjectID("1.2.840.113549.1.7.5", "pkcs7-digestedData");
	public static final ObjectID encryptedData = new ObjectID("1.2.840.113549.1.7.6", "pkcs7-encryptedData");
	/**
	 * This OID already got its names in the static block; put stores an equal long name again and
	 * the short label E stays.
	 */
	public static final ObjectID emailAddress = new ObjectID("1.2.840.113549.1.9.1", "emailAddress");
	public static final ObjectID contentType = new ObjectID("1.2.840.113549.1.9.3", "contentType");
	public static final ObjectID messageDigest = new ObjectID("1.2.840.113549.1.9.4", "messageDigest");
	public static final ObjectID pkcs9_messageDigest = messageDigest;
	public static final ObjectID signingTime = new ObjectID("1.2.840.113549.1.9.5", "signingTime");
	public static final ObjectID pkcs5PBKDF2 = new ObjectID("1.2.840.113549.1.5.12", "PBKDF2");
	public static final ObjectID uniqueIdentifier = new ObjectID("2.5.4.45", "uniqueIdentifier");
	/** KISA identifyData (otherName of subjectAltName) and its virtual ID */
	public static final ObjectID kisaNameType = new ObjectID("1.2.410.200004.10.1.1", "kisa-identifyData");
	public static final ObjectID virtualId = new ObjectID("1.2.410.200004.10.1.1.1", "kisa-vid");
	/**
	 * The tree names these content types without their values; they are given values of this
	 * build's own (2.25 UUID arc) so that each stays apart from the standard ones.
	 */
	public static final ObjectID rfc3852EnvelopedData = new ObjectID("2.25.1208925819614629174706176.1",
			"rfc3852-envelopedData");
	public static final ObjectID msPlainData = new ObjectID("2.25.1208925819614629174706176.2", "msPlainData");
	public static final ObjectID plainData = new ObjectID("2.25.1208925819614629174706176.3", "plainData");
	public static final ObjectID plainTextData = new ObjectID("2.25.1208925819614629174706176.4", "plainTextData");
	public static final ObjectID hashedPlainTextData = new ObjectID("2.25.1208925819614629174706176.5",
			"hashedPlainTextData");

	private String id;

	public ObjectID() {
		type = ASN1Type.objectIdType;
	}

	public ObjectID(String id) {
		this();
		this.id = id;
	}

	public ObjectID(String id, String name) {
		this(id);
		// A null name registers nothing; a later name for the same OID replaces the earlier one
		// for every instance, since the table is static.
		if (name != null)
			names.put(id, name);
	}

	private static void shortName(String id, String shortName, String name) {
		shortNames.put(id, shortName);
		names.put(id, name);
	}

	@Override
	protected void decodeContent(InputStream in, int len) throws IOException {
		StringBuffer sb = new StringBuffer();
		BigInteger arc = BigInteger.ZERO;
		boolean first = true;
		for (int i = 0; i < len; i++) {
			int b = in.read();
			if (b < 0)
				throw new IOException("OBJECT IDENTIFIER가 끝나기 전에 스트림이 끝났습니다.");
			// Each byte adds its low seven bits to the current arc, and a set high bit means the
			// arc continues: bytes 86 48 give 6*128+72 = 840.
			arc = arc.shiftLeft(7).or(BigInteger.valueOf(b & 0x7F));
			if ((b & 0x80) != 0)
				continue;
			if (first) {
				// The first encoded value packs two arcs as X*40+Y with X at most 2, so any value
				// of 80 or more belongs under 2: 42 gives 1.2, and 120 gives 2.40.
				int top = arc.compareTo(BigInteger.valueOf(80)) >= 0 ? 2 : arc.intValue() / 40;
				sb.append(top).append('.').append(arc.subtract(BigInteger.valueOf(top * 40L)));
				first = false;
			} else {
				sb.append('.').append(arc);
			}
			arc = BigInteger.ZERO;
		}
		id = sb.toString();
	}

	@Override
	protected void encodeContent(OutputStream out) throws IOException {
		String[] parts = id.split("\\.");
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// At least two dotted parts are needed, since the first two fold into one value: 1.2.840
		// is written as 42 then 840.
		BigInteger firstArc = new BigInteger(parts[0]).multiply(BigInteger.valueOf(40)).add(new BigInteger(parts[1]));
		writeArc(buf, firstArc);
		for (int i = 2; i < parts.length; i++)
			writeArc(buf, new BigInteger(parts[i]));
		// Gathering the arcs first and writing them in one call keeps their order when out is
		// DEREncodeOutputStream, which would put each later write in front of the earlier ones.
		out.write(buf.toByteArray());
	}

	private static void writeArc(ByteArrayOutputStream buf, BigInteger arc) {
		// Big-endian base 128 with the high bit set on every byte but the last; at least one
		// group, so arc 0 writes a single zero byte, and 840, with ten bits, gives two groups, 86
		// and 48.
		int groups = Math.max(1, (arc.bitLength() + 6) / 7);
		for (int g = groups - 1; g >= 0; g--) {
			int b = arc.shiftRight(g * 7).intValue() & 0x7F;
			buf.write(g > 0 ? b | 0x80 : b);
		}
	}

	@Override
	public void setValue(Object value) {
		id = (String) value;
	}

	@Override
	public Object getValue() {
		return id;
	}

	/** 점으로 구분된 OID 문자열 */
	public String getID() {
		return id;
	}

	public String getIdString() {
		return getID();
	}

	public String getOidString() {
		return getID();
	}

	/** 등록된 이름, 없으면 OID 문자열 */
	public String getName() {
		String name = (String) names.get(id);
		return name != null ? name : id;
	}

	/** DN 출력용 짧은 이름 (CN, O, C, ...), 없으면 OID 문자열 */
	public String getShortName() {
		String name = (String) shortNames.get(id);
		return name != null ? name : id;
	}

	@Override
	public boolean equals(Object o) {
		// Compares only the dotted form, so aliases and separately built instances of one OID are
		// equal and hash alike.
		return o instanceof ObjectID && id != null && id.equals(((ObjectID) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}

	@Override
	public String toString() {
		return super.toString() + id + " (" + getName() + ")";
	}
}
