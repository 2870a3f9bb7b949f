/*
 * Represents PKCS#7 data content as an InputStream rather than a byte array. readFrom requires the
 * next DER tag to be OCTET STRING and keeps the stream over its value. toASN1 wraps the current
 * stream back into an OctetString, passing a length only when a positive one is known. Data builds
 * on this class by refilling stream from its byte array before encoding.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.DERInputStream;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.OctetString;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * PKCS#7 Data 콘텐츠를 나타내기 위해 사용된다. 이 클래스에서는 Data를 메모리의 바이트 배열이 아닌
 * 스트림 형태로 다루게 된다. Data 콘텐츠를 위한 인터페이스를
 * 제공한다.
 * 
 * @see Data
 */
public class DataStream implements ContentStream {

    /**
     * -1 means the length is unknown. toASN1 uses only values above zero, so zero and negatives
     * all select the unlengthed OctetString.
     */
    protected int length = -1;
    protected InputStream stream;

    protected DataStream() {
    }

    public DataStream(InputStream in) throws IOException {
        this();
        readFrom(in);
    }

    /**
     * A length of 0 or below is ignored and -1 stays. For example, length 0 leads toASN1 to call
     * new OctetString(stream) without a length.
     */
    public DataStream(InputStream in, int length) {
        this();
        this.stream = in;

        if (length > 0) {
            this.length = length;
        }
    }

    public InputStream getInputStream() {
        return this.stream;
    }

    @Override
    public ObjectID getContentType() {
        return ObjectID.data;
    }

    @Override
    public String describe(boolean verbose) {
        StringBuffer buf = new StringBuffer();
        buf.append("PKCS#7 Data: ");

        try {
            // available() counts only the bytes readable without blocking, which can be less than
            // the whole content.
            buf.append("입력 스트림에서 " + this.stream.available() + " 바이트가 가용합니다.");
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }

        if (verbose) {
            // Appends the stream object's toString, not the bytes it holds.
            buf.append(this.stream);
        }

        return buf.toString();
    }

    @Override
    public void readFrom(InputStream in) throws IOException {
        DERInputStream derIn = null;

        // An existing DERInputStream is reused so the caller's position is shared.
        if (in instanceof DERInputStream) {
            derIn = (DERInputStream) in;
        } else {
            derIn = new DERInputStream(in);
        }

        // 4: OCTET STRING 태그
        if (derIn.peekTag() != 4) {
            throw new IOException("다음 태그가 OctetString이 아닙니다.");
        }

        // Keeps the stream over the octet string's value instead of reading it into memory.
        this.stream = derIn.readOctetStringStream();
    }

    @Override
    public ASN1 toASN1() {
        if (this.length > 0) {
            return new OctetString(this.stream, this.length);
        } else {
            return new OctetString(this.stream);
        }
    }

    public void writeTo(OutputStream out) throws IOException {
        DERCoder.encodeTo(toASN1(), out);
    }

    @Override
    public String toString() {
        return describe(false);
    }

    /**
     * Any value is accepted. Zero or a negative number makes toASN1 fall back to the unlengthed
     * OctetString form.
     */
    public void setLength(int length) {
        this.length = length;
    }
}
