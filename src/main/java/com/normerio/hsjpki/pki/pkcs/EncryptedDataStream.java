/*
 * Reads and writes an encrypted-data structure as a SEQUENCE of a version INTEGER and an
 * EncryptedContentInfoStream, so the encrypted content can be handled as a stream. readFrom is the
 * decoding path; toASN1, writeTo and writeToWithBlockSize all encode through buildAsn1, which
 * subclasses override.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.DERInputStream;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EncryptedDataStream implements ContentStream
{
    /**
     * Objects made from an existing content info keep the default of 0.
     */
    int version;

    private EncryptedContentInfoStream contentInfo;


    protected EncryptedDataStream() {
    }


    public EncryptedDataStream(EncryptedContentInfoStream eci) {
        contentInfo = eci;
    }


    public EncryptedDataStream(InputStream in)
            throws IOException
    {
        readFrom(in);
    }


    /**
     * id-encryptedData, the type ContentInfoStream labels this content with.
     */
    @Override
    public ObjectID getContentType() {
        return ObjectID.encryptedData;
    }


    @Override
    public String describe(boolean verbose) {

        StringBuffer buf = new StringBuffer();
        buf.append("버전: " + version + "\n");
        buf.append("암호화 내용 정보:\n" +
                    contentInfo.toString());
        return buf.toString();
    }


    @Override
    public void readFrom(InputStream in) throws IOException {
        DERInputStream din = (in instanceof DERInputStream) ?
                             (DERInputStream) in : (new DERInputStream(in));
        din = din.readSequence();
        version = din.readInteger().intValue();
        // The content info is parsed from the shared DERInputStream, leaving its encrypted content
        // as an unread stream.
        contentInfo = new EncryptedContentInfoStream(din);
    }


    public void writeTo(OutputStream out) throws IOException {
        try {
            // The branch never runs; the throw only gives the try block a PKCSException for the
            // catch to turn into an IOException.
            if (false) {
                throw (PKCSException) null;
            }
            DERCoder.encodeTo(toASN1(), out);
        } catch (PKCSException pe) {
            throw new IOException(pe.toString());
        }
    }


    /**
     * A positive blockSize makes the encrypted octet string come out in pieces of that size, and
     * the value stays on the content info afterwards.
     */
    public void writeToWithBlockSize(OutputStream out, int blockSize)
            throws IOException {
        try {
            if (false) {
                throw (PKCSException) null;
            }
            DERCoder.encodeTo(buildAsn1(blockSize), out);
        } catch (PKCSException pe) {
            throw new IOException(pe.toString());
        }
    }


    @Override
    public ASN1 toASN1() {
        // -1 leaves any block size already set on the content info in place.
        return buildAsn1(-1);
    }


    protected ASN1 buildAsn1(int blockSize) {

        if (blockSize > 0) contentInfo.setBlockSize(blockSize);

        Constructed derObject = new SEQUENCE(true);

        derObject.addComponent(new INTEGER(version));
        derObject.addComponent(contentInfo.toASN1());

        return derObject;
    }


    @Override
    public String toString() {
        return describe(false);
    }


    public int getVersion() {
        return version;
    }


    public Object getContentInfo() {
        return contentInfo;
    }
}
