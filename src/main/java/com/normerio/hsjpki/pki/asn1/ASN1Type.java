/*
 * Describes ASN.1 types by tag number, name and tag class, and keeps a static registry mapping
 * each type to the ASN1 subclass that implements it, filled once by the static block. create
 * builds an empty instance from that registry, routing every context-specific tag through one
 * shared key and then setting the real tag number; createWithValue adds setValue on top. Equality
 * and hashing use number and class only.
 */
package com.normerio.hsjpki.pki.asn1;

/**
 * ASN.1 type을 정의한다.
 */
public class ASN1Type implements Cloneable, ASN1Constant {
	/**
	 * Its tag number is 128, so it is not equal to conSpecKey and is not itself the key create
	 * uses for context-specific tags.
	 */
	public static final ASN1Type contextSpecificType = new ASN1Type(128, "CONTEXT-SPECIFIC", 128);
	/** ASN1.isType matches it against any context-specific tag. */
	public static final ASN1Type contextSpecificTag128Type = contextSpecificType;
	// 타입별 ASN.1 구현 클래스 등록부
	private static final ASN1Register registry = new ASN1Register();
	public static final ASN1Type unknownType = new ASN1Type(0, "UNKNOWN", 0);
	public static final ASN1Type booleanType = new ASN1Type(1, "BOOLEAN", 0);
	public static final ASN1Type integerType = new ASN1Type(2, "INTEGER", 0);
	public static final ASN1Type bitStringType = new ASN1Type(3, "BIT STRING", 0);
	public static final ASN1Type octetStringType = new ASN1Type(4, "OCTET STRING", 0);
	public static final ASN1Type nullType = new ASN1Type(5, "NULL", 0);
	public static final ASN1Type objectIdType = new ASN1Type(6, "OBJECT IDENTIFIER", 0);
	public static final ASN1Type enumeratedType = new ASN1Type(10, "ENUMERATED", 0);
	public static final ASN1Type sequenceType = new ASN1Type(16, "SEQUENCE", 0);
	public static final ASN1Type setType = new ASN1Type(17, "SET", 0);
	public static final ASN1Type utf8StringType = new ASN1Type(12, "UTF8String", 0);
	public static final ASN1Type numericStringType = new ASN1Type(18, "NumericString", 0);
	public static final ASN1Type printableStringType = new ASN1Type(19, "PrintableString", 0);
	public static final ASN1Type t61StringType = new ASN1Type(20, "T61String", 0);
	public static final ASN1Type ia5StringType = new ASN1Type(22, "IA5String", 0);
	public static final ASN1Type utcTimeType = new ASN1Type(23, "UTCTime", 0);
	public static final ASN1Type generalizedTimeType = new ASN1Type(24, "GeneralizedTime", 0);
	public static final ASN1Type visibleStringType = new ASN1Type(26, "VisibleString", 0);
	public static final ASN1Type generalStringType = new ASN1Type(27, "GeneralString", 0);
	public static final ASN1Type msStringType = new ASN1Type(28, "MSString", 0);
	public static final ASN1Type uniStringType = new ASN1Type(30, "UNIString", 0);
	// context-specific 태그의 구현 클래스를 찾기 위한 키
	private static final ASN1Type conSpecKey = new ASN1Type(0, "CONTEXT-SPECIFIC", 128);
	private static final Class baseClass = ASN1.class;

	//private member data
	protected int tagNumber; //타입 태그 번호
	protected String typeName; //타입 명
	protected int tagClass; //태그 클래스

	static {
		// conSpecKey stands for every context-specific tag and unknownType for UNKNOWN; the rest
		// are universal types.
		register(bitStringType, BitString.class);
		register(booleanType, BOOLEAN.class);
		register(objectIdType, ObjectID.class);
		register(enumeratedType, ENUMERATED.class);
		register(ia5StringType, IA5String.class);
		register(integerType, INTEGER.class);
		register(nullType, NULL.class);
		register(octetStringType, OctetString.class);
		register(numericStringType, NumericString.class);
		register(printableStringType, PrintableString.class);
		register(utf8StringType, UTF8String.class);
		register(msStringType, MSString.class);
		register(t61StringType, T61String.class);
		register(generalStringType, GeneralString.class);
		register(uniStringType, UNIString.class);
		register(utcTimeType, UTCTime.class);
		register(generalizedTimeType, GeneralizedTime.class);
		register(visibleStringType, VisibleString.class);
		register(sequenceType, SEQUENCE.class);
		register(setType, SET.class);
		register(conSpecKey, ConSpec.class);
		register(unknownType, UNKNOWN.class);
	}

	public ASN1Type(int tagNumber, String typeName, int tagClass) {
		this.tagNumber = tagNumber;
		this.typeName = typeName;
		this.tagClass = tagClass;
	}

	/**
	 * null falls back to nullType. Only tag class 128 takes the shared path: a type (3, ..., 128)
	 * yields the ConSpec implementation with tag number 3, while APPLICATION and PRIVATE types are
	 * looked up by their exact number and class.
	 */
	static ASN1 create(ASN1Type type) throws InstantiationException {
		if (type == null) {
			type = nullType;
		}
		ASN1 asn;
		if (type.tagClass == 128) {
			// context-specific 태그는 공통 구현을 만들고 태그 번호만 바꾼다.
			asn = (ASN1) registry.newInstance(baseClass, conSpecKey, false);
			// Sets the tag on the new instance's own type so it carries the requested number
			// instead of the shared key's.
			asn.type.tagNumber = type.tagNumber;
		} else {
			asn = (ASN1) registry.newInstance(baseClass, type, false);
		}
		return asn;
	}

	/**
	 * The value must suit that implementation's setValue, for example a Boolean for booleanType.
	 */
	static ASN1 createWithValue(ASN1Type type, Object value) throws InstantiationException {
		ASN1 asn = create(type);
		asn.setValue(value);
		return asn;
	}

	private static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static void register(ASN1Type type, Class implClass) {
		registry.register(baseClass, type, implClass);
	}

	@Override
	public Object clone() {
		return new ASN1Type(tagNumber, typeName, tagClass);
	}

	/**
	 * typeName is ignored, matching hashCode.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof ASN1Type)) {
			return false;
		}
		ASN1Type other = (ASN1Type) o;
		return tagNumber == other.tagNumber && tagClass == other.tagClass;
	}

	public String getTypeName() {
		return typeName;
	}

	@Override
	public int hashCode() {
		// << binds tighter than |, so the class lands in the top byte: SEQUENCE (16, 0) hashes to
		// 16 and contextSpecificType (128, 128) to 0x80000080.
		return tagNumber | tagClass << 24;
	}

	public int getTagClass() {
		return tagClass;
	}

	@Override
	public String toString() {
		StringBuffer buffer = new StringBuffer().append("ASN.1 ");
		int tagClass = this.tagClass;
		// Class values other than 64, 128 and 192, including 0, print as UNIVERSAL.
		return buffer.append(tagClass == 64 ? "APPLICATION"
				: tagClass == 128 ? "CONTEXT-SPECIFIC" : tagClass == 192 ? "PRIVATE" : "UNIVERSAL")
				.append(" 클래스 [타입명 = " + typeName + " | 태그 번호 = " + tagNumber + "]")
				.toString();
	}

	public int getTagNumber() {
		return tagNumber;
	}
}
