package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.exception.ArrayUtils;
import com.normerio.hsjpki.pki.exception.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Data 콘텐츠를 나타내기 위해 사용된다. Data 콘텐츠를 나타내고 조작하는 기능을 제공한다. 콘텐츠를 나타낼
 * 때 이 클래스에서는 콘텐츠를 메모리의 바이트 배열로 다룬다. 콘텐츠의 크기가 클 수 있을
 * 때에는 이 클래스보다 DataStream 클래스를 사용하는 것이 좋다.
 * 
 * @see DataStream
 */
public class Data extends DataStream implements Content {

    /**
     * In-memory copy of the content bytes. It is package-visible and not copied on set or get.
     */
    byte[] data;

    protected Data() {
    }

    public Data(ASN1 asn) throws PKCSException {
        readFromASN1(asn);
    }

    public Data(InputStream in) throws IOException {
        readFrom(in);
    }

    public Data(byte[] data) {
        this.data = data;
    }

    /**
     * length is passed to DataStream.toASN1 for a definite-length OCTET STRING. It is not checked
     * against data.length.
     */
    public Data(byte[] data, int length) {
        this.data = data;
        this.length = length;
    }

    @Override
    public InputStream getInputStream() {
        // Each call returns a new stream over data. DataStream, by contrast, hands out its single
        // stream.
        return new ByteArrayInputStream(this.data);
    }

    public byte[] getData() {
        return this.data;
    }

    /**
     * 콘텐츠를 DER로 인코딩한다.
     */
    public byte[] getDerBytes() throws PKCSException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DERCoder.encodeTo(toASN1(), baos);
            return baos.toByteArray();
        } catch (IOException e) {
            throw new PKCSException(e.getMessage());
        }
    }

    @Override
    public String describe(boolean verbose) {
        StringBuffer buf = new StringBuffer();
        buf.append("PKCS#7 Data: ");
        // Requires data to be set. verbose mode adds a hex preview, and "..." is appended only
        // when data is longer than 15 bytes.
        buf.append(data.length + " 바이트");
        if (verbose) {
            buf.append(": " + ArrayUtils.toHex(this.data, 0, 15));
            if (this.data.length > 15) {
                buf.append("...");
            }
        }

        return buf.toString();
    }

    @Override
    public void readFromASN1(ASN1 octets) throws PKCSException {
        try {
            readFrom(new ByteArrayInputStream(DERCoder.encode(octets)));
        } catch (IOException e) {
            throw new PKCSException(e.getMessage());
        }
    }

    @Override
    public void readFrom(InputStream in) throws IOException {
        // The parent leaves stream positioned at the OCTET STRING contents. Copying it drains the
        // stream, so data becomes the only usable copy.
        super.readFrom(in);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        new StreamCopier(this.stream, baos).copy();
        this.data = baos.toByteArray();
    }

    /**
     * 콘텐츠를 ASN.1 구조로 반환한다.
     */
    @Override
    public ASN1 toASN1() {
        // 상위 클래스의 인코딩은 stream을 사용하므로 data로부터 다시 만든다.
        this.stream = new ByteArrayInputStream(this.data);
        // Resetting stream first makes toASN1 repeatable, even though the parent encoding consumes
        // the stream.
        return super.toASN1();
    }

}
