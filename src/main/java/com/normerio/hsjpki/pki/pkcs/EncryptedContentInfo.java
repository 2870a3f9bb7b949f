/*
 * Buffers the encrypted content in memory instead of streaming it, keeping a plaintext array and a
 * ciphertext array next to the inherited fields. Objects read through parse or parseAsn1 copy the
 * octet-string body into encryptedContent, and a later initCipher decrypts it into plainContent in
 * one doFinal call. Objects built from plaintext go the other way: setupCipher encrypts
 * plainContent into encryptedContent, which toASN1 and toDer then write. The parsed flag records
 * which direction applies and decides which array getContent returns.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.IllegalBlockSizeException;
import com.normerio.hsjpki.crypto.PaddingException;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.pki.exception.StreamCopier;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.ConSpec;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class EncryptedContentInfo extends EncryptedContentInfoStream {

    /**
     * Set once the object was filled by parsing; getContent then prefers the decrypted bytes over
     * the ciphertext.
     */
    private boolean parsed = false;
    private byte[] plainContent;
    private byte[] encryptedContent;

    protected EncryptedContentInfo(){
    }

    public EncryptedContentInfo(ASN1 eci) throws PKCSException {
        this();
        parseAsn1(eci);
        parsed = true;
    }

    public EncryptedContentInfo(ObjectID contentType, AlgorithmID contentAlgorithm) {
        this();
        this.contentType = contentType;
        this.contentAlgorithm = contentAlgorithm;
        this.parsed = false;
    }

    public EncryptedContentInfo(ObjectID contentType, byte[] content) {
        this();
        this.plainContent = content;
        this.contentType = contentType;
        // Mode 1 is the value setupCipher also passes to cipher.init; without it initCipher would
        // reject the object because cipherMode would still be -1.
        cipherMode = 1;
        parsed = false;
    }

    /**
     * parseAsn1 sets parsed, so this constructor needs no flag of its own; ASN.1 decoding errors
     * are rethrown as PKCSException with the same message.
     */
    public EncryptedContentInfo(InputStream ein) throws PKCSException, IOException {
        ASN1Info echd = null;
        try {
            echd = new ASN1Info(ein);
            parseAsn1(echd.getRoot());
        } catch (ASN1Exception e) {
            throw new PKCSException(e.getMessage());
        }
    }

    @Override
    public void initCipher(Key2 key, AlgorithmParameterSpec params)
            throws AlgorithmNotFoundException, InvalidAlgorithmParameterException2, InvalidKeyException2 {
        super.initCipher(key, params);
        // Decryption runs eagerly, so padding or block-size errors in the stored ciphertext
        // surface from initCipher, rewrapped as a parameter exception.
        if (encryptedContent != null) {
            try {
                plainContent = cipher.doFinal(encryptedContent);
            } catch (PaddingException e) {
                throw new InvalidAlgorithmParameterException2("패딩 오류: " + e.getMessage());
            } catch (IllegalBlockSizeException e) {
                throw new InvalidAlgorithmParameterException2("부적합한 블럭 크기: " + e.getMessage());
            }
        }
    }

    public void parseAsn1(ASN1 eci) throws PKCSException {
        parsed = true;
        try {
            // The tree is encoded to DER and read back so the base class's stream parser does the
            // decoding.
            this.parse(new ByteArrayInputStream(DERCoder.encode(eci)));
        } catch (IOException e) {
            throw new PKCSException(e.getMessage());
        }
    }

    @Override
    public void setupCipher(AlgorithmID contentAlg, Key2 contentKey, AlgorithmParameterSpec params)
            throws AlgorithmNotFoundException, InvalidAlgorithmParameterException2, InvalidKeyException2 {
        super.setupCipher(contentAlg, contentKey, params);
        // Without plaintext, for example after the content-type and algorithm constructor, the
        // cipher and AlgorithmID parameters are prepared but no ciphertext is produced.
        if (cipher != null && plainContent != null) {
            try {
                encryptedContent = cipher.doFinal(plainContent);
            } catch (PaddingException e) {
                throw new InvalidAlgorithmParameterException2("내용 부호화 과정에서 패딩 오류 발생: " + e.getMessage());
            } catch (IllegalBlockSizeException e) {
                throw new InvalidAlgorithmParameterException2("내용 부호화에 부적합한 블럭 크기: " + e.getMessage());
            }
        }
    }


    @Override
    protected void parse(InputStream ein) throws IOException {
        parsed = true;
        super.parse(ein);
        // content is null when the encoding had no encrypted-content field; otherwise the whole
        // octet string is read into memory here.
        if (content != null) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamCopier copier = new StreamCopier(content, out);
            copier.copy();
            encryptedContent = out.toByteArray();
        }
    }

    @Override
    public boolean hasContent() {
        return plainContent != null || encryptedContent != null;
    }

    @Override
    public InputStream openStream() {
        return new ByteArrayInputStream(getContent());
    }

    @Override
    public ASN1 toASN1() {
        Constructed con = new SEQUENCE();

        con.addComponent(contentType);
        con.addComponent(contentAlgorithm.toAsn1());
        OctetString encryptedAsnString;

        // encryptedContent already holds ciphertext, so no cipher stream is used; a positive block
        // size only splits the octet string into pieces of that size.
        if (blockSize > 0) {
            encryptedAsnString =
                    new OctetString(new ByteArrayInputStream((encryptedContent)), blockSize);
        } else {
            encryptedAsnString = new OctetString(encryptedContent);
        }

        ConSpec conspec = new ConSpec(0, encryptedAsnString, true);
        con.addComponent(conspec);
        return con;
    }

    public byte[] toDer() throws PKCSException {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DERCoder.encodeTo(toASN1(), bo);
            return bo.toByteArray();
        } catch (IOException e) {
            throw new PKCSException(e.getMessage());
        }
    }

    public byte[] getContent() {
        // Example: a plaintext-built object returns its ciphertext once setupCipher has run and
        // its plaintext before; a parsed object returns plaintext after initCipher and ciphertext
        // before.
        if (!parsed) {
            return encryptedContent != null ? encryptedContent : plainContent;
        } else {
            return plainContent != null ? plainContent : encryptedContent;
        }
    }
}
