/*
 * Keeps an encrypted-data structure, a version number followed by an encrypted-content block,
 * fully in memory by pairing the stream base class with an EncryptedContentInfo. Decoding,
 * encoding, description and getContentInfo are overridden so that all of them use contentInfo3
 * rather than the base class's private field. Input given as an ASN1 tree is DER-encoded and
 * reread through readFrom.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.DERInputStream;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedData extends EncryptedDataStream implements Content {
    /**
     * Set by the EncryptedContentInfo constructor or by readFrom.
     */
    private EncryptedContentInfo contentInfo3;


    protected EncryptedData() {
    }


    public EncryptedData(ASN1 derObject)
            throws PKCSException {
        this.readFromASN1(derObject);
    }


    /**
     * version keeps its default of 0 here.
     */
    public EncryptedData(EncryptedContentInfo eci) {
        this();
        contentInfo3 = eci;
    }


    public EncryptedData(InputStream derInput)
            throws PKCSException, IOException {
        try {
            ASN1Info encd = new ASN1Info(derInput);

            readFromASN1(encd.getRoot());
        } catch (ASN1Exception e) {
            throw new PKCSException(e.getMessage());
        }
    }


    @Override
    public String describe(boolean verbose) {

        StringBuffer dest = new StringBuffer();
        dest.append("버전: " + version + "\n");
        dest.append("암호화된 내용 정보:\n" +
                contentInfo3.toString());
        return dest.toString();
    }


    @Override
    public void readFromASN1(ASN1 derObject)
            throws PKCSException {
        try {
            readFrom(new ByteArrayInputStream(DERCoder.encode(derObject)));
        } catch (IOException e) {
            throw new PKCSException(e.getMessage());
        }
    }


    @Override
    public void readFrom(InputStream in) throws IOException {
        DERInputStream din = (in instanceof DERInputStream) ?
                (DERInputStream) in : (new DERInputStream(in));
        din = din.readSequence();
        version = din.readInteger().intValue();
        contentInfo3 = new EncryptedContentInfo();
        // parse gets the same DERInputStream, so it reads the content-info SEQUENCE right after
        // the version integer, and it marks contentInfo3 as parsed.
        contentInfo3.parse(din);

    }


    @Override
    protected ASN1 buildAsn1(int blockSize) {
        // A positive block size stays on the content info for later encodings too.
        if (blockSize > 0) contentInfo3.setBlockSize(blockSize);
        Constructed derObject = new SEQUENCE();

        derObject.addComponent(new INTEGER(version));
        derObject.addComponent(contentInfo3.toASN1());

        return derObject;
    }


    @Override
    public Object getContentInfo() {
        return contentInfo3;
    }


    /**
     * toASN1 calls the overridden buildAsn1 with -1, so a block size set by an earlier call still
     * applies.
     */
    public byte[] toBytes() throws PKCSException {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();

            DERCoder.encodeTo(toASN1(), bo);
            return bo.toByteArray();
        } catch (IOException e) {
            throw new PKCSException(e.getMessage());
        }
    }
}
