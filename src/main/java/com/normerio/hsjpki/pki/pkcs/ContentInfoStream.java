/*
 * Streaming counterpart of ContentInfo, with the same SEQUENCE { OID, [0] content OPTIONAL }
 * layout, but the content is a ContentStream. Its own registry maps only the six base PKCS#7
 * types, each to a stream class. readFrom passes the [0] inner stream to the registered
 * ContentStream's readFrom. toASN1 builds the outer SEQUENCE with the true flag and marks the [0]
 * wrapper as indefinite-length.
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

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PKCS#7 ContentInfo 클래스의 스트림 버전. <br />
 * <br />
 * PKCS#7 인터페이스를 생성하고 조작할 때 사용한다. <br />
 * DER를 반환하거나 DER를 읽고 PKCS#7 객체를 만들 수 있다. 내용은 ContentStream 객체로 다루어지며,
 * 내용 값이 없으면 Content 값은 <code>null</code>이 된다.
 */
public class ContentInfoStream {

    /**
     * A separate PKCS7Register instance from ContentInfo's, keyed here by ContentStream.class.
     */
    private static PKCS7Register registry = new PKCS7Register();

    static {
        // Unlike ContentInfo, the alternate plain-data and rfc3852EnvelopedData OIDs have no entry
        // here, so createContent has no class to build for them.
        register(ObjectID.data, DataStream.class);
        register(ObjectID.digestedData, DigestedDataStream.class);
        register(ObjectID.signedData, SignedDataStream.class);
        register(ObjectID.envelopedData, EnvelopedDataStream.class);
        register(ObjectID.signedAndEnvelopedData, SignedAndEnvelopedDataStream.class);
        register(ObjectID.encryptedData, EncryptedDataStream.class);
    }

    private ObjectID contentType;
    private ContentStream content;

    private ContentInfoStream() {
    }

    public ContentInfoStream(ObjectID contentType) {
        this.contentType = contentType;
        this.content = null;
    }

    public ContentInfoStream(ContentStream content) {
        this.contentType = content.getContentType();
        this.content = content;
    }

    /**
     * An existing DERInputStream is read directly, so the caller's stream advances past this
     * structure.
     */
    public ContentInfoStream(InputStream in) throws PKCSException, IOException {
        if (in instanceof DERInputStream) {
            readFrom((DERInputStream) in);
        } else {
            readFrom(new DERInputStream(in));
        }
    }

    /**
     * An InstantiationException becomes a PKCSException with a fixed message and no cause.
     */
    public static ContentStream createContent(ObjectID contentType) throws PKCSException {
        try {
            return (ContentStream) registry.getInstance(ContentStream.class, contentType, false);
        } catch (InstantiationException e) {
            throw new PKCSException("주어진 객체 식별자(OID)에 대해 등록된 PKCS#7 타입이 없습니다.");
        }
    }

    /**
     * The ContentStream reads straight from contentValue. A PKCSException is rewrapped with its
     * message only, and an IOException propagates unchanged.
     */
    public static ContentStream createContentFrom(ObjectID contentType, InputStream contentValue) throws PKCSException, IOException {
        try {
            ContentStream c = createContent(contentType);
            c.readFrom(contentValue);
            return c;
        } catch (PKCSException e) {
            throw new PKCSException(e.getMessage());
        }
    }

    public static void register(ObjectID contentType, Class contentClass) {
        registry.register(ContentStream.class, contentType, contentClass);
    }

    public ContentStream getContent() {
        return this.content;
    }

    public String describe(boolean verbose) {
        StringBuffer buf = new StringBuffer();
        buf.append("내용 타입: " + contentType.getName() + " {\n");

        // When there is no content, only the placeholder line is appended and no closing brace is
        // added.
        buf.append(this.content == null ? "내용이 없습니다.\n" : this.content.describe(verbose) + "\n}");

        return buf.toString();
    }

    /**
     * Same layout as ContentInfo.readFrom. Here only PKCSException is caught around createContent,
     * and no tag is peeked after the content.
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
                this.content = createContent(this.contentType);
            } catch (PKCSException e) {
                throw new PKCSException(e.getMessage());
            }

            // The content reads from the [0] inner stream. DataStream, for example, keeps the
            // returned octet-string stream instead of copying its bytes.
            this.content.readFrom(in);
        }
    }

    public void writeTo(OutputStream out) throws PKCSException, IOException {
        DERCoder.encodeTo(toASN1(), out);
    }

    /**
     * Returns this ContentInfo's content type.
     * 
     * @return 이 객체의 타입에 대한 객체 식별자(OID)
     */
    public ObjectID getContentType() {
        return this.contentType;
    }

    public ASN1 toASN1() throws PKCSException {
        // The outer SEQUENCE is created with the true flag, unlike the plain SEQUENCE in
        // ContentInfo.toASN1.
        Constructed seq = new SEQUENCE(true);
        seq.addComponent2(this.contentType);
        if (this.content != null) {
            ASN1 contentValue = new ConSpec(0, this.content.toASN1());
            // The [0] wrapper is set to indefinite-length encoding, which lets a content of
            // unknown size be written.
            contentValue.setIndefinite(true);
            seq.addComponent2(contentValue);
        }
        return seq;
    }

    public boolean hasContent() {
        return this.content != null;
    }

    /**
     * Zeroizes the content through ArrayZeroizer. The field is left set, so hasContent still
     * returns true.
     */
    public void release() {
        ArrayZeroizer.zeroize(this.content);
    }

    @Override
    public String toString() {
        return describe(false);
    }

}
