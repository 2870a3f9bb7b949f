/*
 * Models a PKCS#7 ContentInfo: a content-type object identifier plus an optional content value,
 * held as a Content object. A static registry maps each content-type OID to the Content class that
 * createContent instantiates. Several plain-data OIDs map to Data. Parsing runs through readFrom,
 * which reads the outer SEQUENCE and the OID. When another tag follows, it opens the
 * context-specific wrapper and passes its inner stream to the registered Content's readFrom.
 * Encoding runs the other way through toASN1, which writeTo, toByteArray and getEncoded all call.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ConSpec;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.DERInputStream;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.exception.ArrayZeroizer;
import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PKCS#7 ContentInfo 클래스. <br />
 * <br />
 * PKCS#7 인터페이스를 생성하고 조작할 때 사용한다. <br />
 * DER형식의 입력을 파싱하여 ContentInfo 객체를 생성할 수 있다.
 */
public class ContentInfo {

    /**
     * Shared by every ContentInfo. The static register method forwards here keyed by
     * Content.class, so a later register call changes what createContent builds for all instances.
     */
    private static PKCS7Register registry = new PKCS7Register();

    static {
        // Runs once at class load. Each entry binds an OID to the class that createContent will
        // instantiate when that OID is parsed.
        register(ObjectID.data, Data.class);
        register(ObjectID.digestedData, DigestedData.class);
        register(ObjectID.signedData, SignedData.class);
        register(ObjectID.envelopedData, EnvelopedData.class);
        register(ObjectID.signedAndEnvelopedData, SignedAndEnvelopedData.class);
        register(ObjectID.encryptedData, EncryptedData.class);

        // The four plain-data OIDs below reuse Data. After parsing, this.contentType keeps the OID
        // read from the input, while the Data content itself reports ObjectID.data through
        // DataStream.getContentType.
        register(ObjectID.rfc3852EnvelopedData, RFC3852EnvelopedData.class);
        register(ObjectID.msPlainData, Data.class);
        register(ObjectID.plainData, Data.class);
        register(ObjectID.plainTextData, Data.class);
        register(ObjectID.hashedPlainTextData, Data.class);
    }

    private ObjectID contentType;
    private Content content;

    /**
     * Overwritten by getEncoded on every call and then returned.
     */
    private byte[] encoded = null;

    private ContentInfo() {
    }

    /**
     * Re-encodes the given value to DER and parses it through the same readFrom path as the stream
     * constructor. Any IOException from the in-memory stream is rethrown unchecked.
     */
    public ContentInfo(ASN1 contentInfo) throws PKCSException {
        ByteArrayInputStream bais = new ByteArrayInputStream(DERCoder.encode(contentInfo));

        try {
            readFrom(new DERInputStream(bais));
        } catch (IOException e) {
            throw new HsjpkiRuntimeException("ByteArrayInputStream에서 오류 발생!", e);
        }
    }

    /**
     * Type-only instance: hasContent is false, and toASN1 emits a SEQUENCE holding just the OID.
     */
    public ContentInfo(ObjectID contentType) {
        this.contentType = contentType;
        this.content = null;
    }

    /**
     * The type comes from content.getContentType(), so content must not be null. A Data passed
     * here is labeled ObjectID.data.
     */
    public ContentInfo(Content content) {
        this.contentType = content.getContentType();
        this.content = content;
    }

    /**
     * The given OID is used as is, so a Data can be labeled with one of the alternate plain-data
     * OIDs registered above.
     */
    public ContentInfo(Content content, ObjectID contentType) {
        this.contentType = contentType;
        this.content = content;
    }

    /**
     * An existing DERInputStream is used directly, so the caller's stream position advances past
     * this structure.
     */
    public ContentInfo(InputStream in) throws PKCSException, IOException {
        if (in instanceof DERInputStream) {
            readFrom((DERInputStream) in);
        } else {
            readFrom(new DERInputStream(in));
        }
    }

    /**
     * An InstantiationException from the registry becomes a PKCSException with a fixed message;
     * the original cause is not attached.
     */
    public static Content createContent(ObjectID contentType) throws PKCSException {
        try {
            return (Content) registry.getInstance(Content.class, contentType, false);
        } catch (InstantiationException e) {
            throw new PKCSException("주어진 객체 식별자(OID)에 대해 등록된 PKCS#7 타입이 없습니다.");
        }
    }

    /**
     * A PKCSException from creating or filling the content is rethrown as a new PKCSException
     * carrying only the message.
     */
    public static Content createContentFrom(ObjectID contentType, ASN1 contentValue) throws PKCSException {
        try {
            Content c = createContent(contentType);
            c.readFromASN1(contentValue);
            return c;
        } catch (PKCSException e) {
            throw new PKCSException(e.getMessage());
        }
    }

    /**
     * Registrations go only into this class's registry, not into ContentInfoStream's.
     */
    public static void register(ObjectID contentType, Class contentClass) {
        registry.register(Content.class, contentType, contentClass);
    }

    public Content getContent() {
        return this.content;
    }

    public String describe(boolean verbose) {
        StringBuffer buf = new StringBuffer();
        buf.append("    내용 타입: " + contentType.getName() + " {\n");

        // With no content, a placeholder line and the closing brace are appended; otherwise the
        // content's own description is indented and closed.
        buf.append(this.content == null ? ("    " + "내용이 없습니다.\n") + "    " + "}" : "    " + this.content.describe(verbose) + "\n    }");

        return buf.toString();
    }

    /**
     * Expects SEQUENCE { OID, [0] content OPTIONAL }. Reassigning in to the sequence's sub-stream
     * keeps the following reads inside the sequence.
     */
    protected void readFrom(DERInputStream in) throws PKCSException, IOException {
        in = in.readSequence();

        this.contentType = in.readObjectIdentifier(); // PKCS7 type

        // 다음 태그가 없으면(-1) content 값이 없다고 판단한다.
        if (in.peekTag() == -1) {
            this.content = null;
        } else {
            in = in.readContextSpecificStream(); // Get pointer to value bytes

            try {
                // Any exception from lookup or instantiation is turned into a PKCSException
                // carrying only its message.
                this.content = createContent(this.contentType);
            } catch (Exception e) {
                throw new PKCSException(e.getMessage());
            }

            // The content parses from the [0] inner stream, so it starts at the value inside the
            // wrapper, for example the OCTET STRING for Data.
            this.content.readFrom(in);

            // 값 필드 뒤의 태그를 확인한다.
            in.peekTag();
        }
    }

    public void writeTo(OutputStream out) throws PKCSException, IOException {
        DERCoder.encodeTo(toASN1(), out);
    }

    /**
     * Turns the checked PKCSException from encoding into an unchecked HsjpkiRuntimeException.
     */
    public byte[] getEncoded() {
        try {
            this.encoded = toByteArray();
        } catch (PKCSException e) {
            throw new HsjpkiRuntimeException(e);
        }
        return this.encoded;
    }

    /**
     * Returns this ContentInfo's content type.
     * 
     * @return 이 객체의 타입에 대한 객체 식별자(OID)
     */
    public ObjectID getContentType() {
        return this.contentType;
    }

    public boolean hasContent() {
        return this.content != null;
    }

    /**
     * Encodes into a fresh buffer. An IOException is converted to a PKCSException with its message
     * only.
     */
    public byte[] toByteArray() throws PKCSException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DERCoder.encodeTo(toASN1(), baos);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new PKCSException(e.getMessage());
        }
    }

    /**
     * The [0] wrapper is added only when content exists, matching the optional branch in readFrom.
     */
    public ASN1 toASN1() throws PKCSException {
        Constructed seq = new SEQUENCE();
        seq.addComponent2(this.contentType);
        if (this.content != null) {
            seq.addComponent2(new ConSpec(0, this.content.toASN1()));
        }
        return seq;
    }

    @Override
    public String toString() {
        return describe(false);
    }

    /**
     * Zeroizes the content through ArrayZeroizer. The field still references the object, so
     * hasContent stays true afterwards.
     */
    public void releaseContent() {
        ArrayZeroizer.zeroize(this.content);
    }

}
