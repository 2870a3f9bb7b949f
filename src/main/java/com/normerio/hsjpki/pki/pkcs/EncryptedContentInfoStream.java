/*
 * Represents the encrypted-content part of a PKCS container, a content type, a content-encryption
 * AlgorithmID and an optional encrypted octet string, handled as a stream. For encryption,
 * setupCipher or createKey prepare a cipher and fill in the AlgorithmID parameters, and toASN1
 * wraps the plaintext stream in a CipherInputStream so encoding pulls ciphertext through the
 * cipher. For decryption, parse reads the header fields and leaves the content as an unread
 * octet-string stream; initCipher or initCipherFromParams then set up the cipher and openStream
 * returns a decrypting view. cipherMode stays -1 until a constructor or parse picks 1 for
 * plaintext-built objects or 2 for parsed ones.
 */
package com.normerio.hsjpki.pki.pkcs;

import com.normerio.hsjpki.crypto.CipherInputStream;
import com.normerio.hsjpki.crypto.NoSuchPaddingException;
import com.normerio.hsjpki.crypto.KeyGenerator2;
import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.Key2;
import com.normerio.hsjpki.crypto.AlgorithmParameters;
import com.normerio.hsjpki.crypto.spec.AlgorithmParameterSpec;
import com.normerio.hsjpki.crypto.spec.IvParameterSpec;
import com.normerio.hsjpki.crypto.SecretKey;
import com.normerio.hsjpki.crypto.InvalidAlgorithmParameterException2;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.ProviderNotFoundException;
import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.ConSpec;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.DERInputStream;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

public class EncryptedContentInfoStream {

    int cipherMode = -1;
    ObjectID contentType;
    AlgorithmID contentAlgorithm;
    /**
     * Holds the plaintext stream for objects being encrypted, or the octet-string stream of parsed
     * ones; toASN1 replaces it with a cipher-wrapped stream.
     */
    InputStream content;
    Cipher2 cipher;
    /**
     * Zero or negative selects the unchunked path in toASN1.
     */
    int blockSize = -1;
    /**
     * Created on first use and shared by all instances for key generation and cipher
     * initialisation.
     */
    private static SecureRandom random;

    protected EncryptedContentInfoStream() {
    }

    public EncryptedContentInfoStream(ObjectID contentType, AlgorithmID contentAlgorithm) {
        this();
        this.contentType = contentType;
        this.contentAlgorithm = contentAlgorithm;
    }

    public EncryptedContentInfoStream(ObjectID contentType, InputStream content) {
        this();
        this.content = content;
        this.contentType = contentType;
        cipherMode = 1;
    }

    public EncryptedContentInfoStream(InputStream ein) throws IOException {
        this();
        parse(ein);
    }

    public SecretKey createKey(AlgorithmID alg) throws AlgorithmNotFoundException {
        String algName = alg.getAlgorithmName();
        // The part before the first '/' names the key generator, so "AES/CBC/PKCS5Padding" gives
        // "AES"; the name must contain a '/'.
        int idx = algName.indexOf('/');
        KeyGenerator2 keyGen;
        try {
            keyGen = KeyGenerator2.getInstance(algName.substring(0, idx), "hsjpki");
        } catch (ProviderNotFoundException ex) {
            throw new AlgorithmNotFoundException("hsjpki 제공자가 지원되지 않습니다.");
        }
        if (random == null) {
            random = new SecureRandom();
        }
        keyGen.init(random);
        SecretKey secretKey = keyGen.generateKey();
        // Null parameters let setupCipher take the IV from the AlgorithmID or, if it has none,
        // from the freshly initialised cipher; since the key is generated here, key or parameter
        // errors are reported as runtime exceptions.
        try {
            setupCipher(alg, secretKey, null);
        } catch (InvalidKeyException2 ex) {
            throw new HsjpkiRuntimeException("내부 키에 문제가 있습니다.");
        } catch (InvalidAlgorithmParameterException2 ex) {
            throw new HsjpkiRuntimeException("알고리즘 매개변수는 설정하지 않습니다.");
        }
        return secretKey;
    }

    public void setBlockSize(int size) {
        blockSize = size;
    }

    public void initCipherFromParams(Key2 decryptionKey)
            throws AlgorithmNotFoundException, InvalidKeyException2, PKCSException {
        IvParameterSpec spec;
        try {
            // The AlgorithmID parameters must yield a byte array to use as the IV; a missing
            // parameter, a null value or any other type all end in the same PKCSException.
            ASN1 algParam = contentAlgorithm.getParameters();
            spec = new IvParameterSpec((byte[]) algParam.getValue());
        } catch (Exception e) {
            throw new PKCSException("알고리즘 매개변수를 얻을 수 없습니다.");
        }
        try {
            initCipher(decryptionKey, spec);
        } catch (InvalidAlgorithmParameterException2 e) {
            throw new PKCSException("잘못된 알고리즘 매개변수입니다.");
        }
    }

    public void initCipher(Key2 decryptionKey, AlgorithmParameterSpec params)
            throws AlgorithmNotFoundException, InvalidAlgorithmParameterException2, InvalidKeyException2 {
        // The content-type and algorithm constructor leaves cipherMode at -1, so such objects must
        // use setupCipher instead.
        if (cipherMode == -1)
            throw new HsjpkiRuntimeException("객체가 암복호용으로 설정되지 않았습니다.");
        try {
            cipher = Cipher2.getInstance(contentAlgorithm.getAlgorithmName(),
                    "hsjpki");
            // The mode comes from the object's state, so the same call decrypts parsed content and
            // encrypts for plaintext-built objects.
            cipher.init(cipherMode, decryptionKey, params, null);
        } catch (NoSuchPaddingException e) {
            throw new AlgorithmNotFoundException("패딩 스킴이 구현되지 않았습니다.");
        } catch (ProviderNotFoundException ex) {
            throw new AlgorithmNotFoundException("hsjpki 제공자가 지원되지 않습니다.");
        }
    }

    public void setupCipher(AlgorithmID contentAlg, Key2 contentKey, AlgorithmParameterSpec params)
            throws AlgorithmNotFoundException, InvalidAlgorithmParameterException2, InvalidKeyException2 {
        // Copied so that IV parameters written below never change the AlgorithmID the caller
        // passed in.
        contentAlgorithm = (AlgorithmID) contentAlg.clone();
        ASN1 paramAsn1 = contentAlg.getParameters();
        // An IvParameterSpec with no encoded parameters is written into the copy; encoded
        // parameters with no spec are read back as an IV spec; when both or neither are present
        // they are used as they are.
        if (params != null && paramAsn1 == null) {
            if (params instanceof IvParameterSpec) {
                IvParameterSpec iparams = (IvParameterSpec) params;
                OctetString oct = new OctetString(iparams.getIv());
                contentAlgorithm.setParameters(oct);
                paramAsn1 = oct;
            }
        } else if (params == null && paramAsn1 != null) {
            if (paramAsn1 instanceof OctetString) {
                OctetString oct = (OctetString) paramAsn1;
                byte[] iv = null;
                try {
                    iv = oct.getOctets();
                }
                catch (IOException e) {
                }
                // A failed read leaves iv null, so the cipher is then initialised without
                // parameters.
                if (iv != null) {
                    params = new IvParameterSpec(iv);
                }
            } else {
                throw new InvalidAlgorithmParameterException2("부적당한 AlgorithmID 매개변수 부호화: OctetString이 필요합니다.");
            }
        }
        try {
            if (random == null) {
                random = new SecureRandom();
            }
            cipher = Cipher2.getInstance(contentAlgorithm.getAlgorithmName(), "hsjpki");
            // Mode 1 is passed whatever cipherMode holds, so this method only prepares encryption.
            cipher.init(1, contentKey, params, random);
        } catch (ProviderNotFoundException ex) {
            throw new AlgorithmNotFoundException("hsjpki 제공자가 지원되지 않습니다.");
        } catch (NoSuchPaddingException ex) {
            throw new AlgorithmNotFoundException("패딩 스킴이 구현되지 않았습니다.");
        }
        // When nothing was known before init, the parameters the cipher produced, such as a
        // generated IV, are stored in the AlgorithmID so the encoding carries them; loadParameters
        // is preferred and the raw IV is the fallback.
        if (paramAsn1 == null) {
            AlgorithmParameters aparams = cipher.getParameters();
            if (aparams != null) {
                contentAlgorithm.loadParameters(aparams);
            } else {
                byte[] iv = cipher.getIv();
                if (iv != null) {
                    OctetString oct = new OctetString(iv);
                    contentAlgorithm.setParameters(oct);
                }
            }
        }
    }

    protected void parse(InputStream in) throws IOException {
        cipherMode = 2;
        // An existing DERInputStream is reused so reading continues at the caller's position.
        DERInputStream din = in instanceof DERInputStream ?
                ((DERInputStream) in).readSequence() : (new DERInputStream(in)).readSequence();

        contentType = din.readObjectIdentifier();
        contentAlgorithm = new AlgorithmID(din);
        // -1 means the optional content field is absent; content then stays null and hasContent
        // returns false.
        if (din.peekTag() == -1) return;
        // The context-specific tag must be 0, the tag toASN1 writes; any other value is rejected.
        int r = din.readContextSpecificLength(4);
        if (r != 0) {
            throw new IOException("암호화 내용 파싱 오류!");
        }

        content = din.readOctetStringStream();
    }

    public void writeTo(OutputStream out) throws IOException {
        DERCoder.encodeTo(toASN1(), out);
    }

    public boolean hasContent() {
        return content != null;
    }

    public InputStream openStream() {
        // Reads pass through the cipher, so initCipher or setupCipher must have run first; for
        // parsed objects this yields plaintext.
        return new CipherInputStream(content, cipher);
    }

    public ASN1 toASN1() {
        Constructed con = new SEQUENCE(true);
        con.addComponent(contentType);
        con.addComponent(contentAlgorithm.toAsn1());

        OctetString encryptedAsnString;
        // With a block size set, the cipher stream uses it as its buffer size and the octet string
        // is split into chunks of that size; otherwise a 1024 buffer and a single octet string are
        // used.
        if (blockSize > 0) {
            if (content != null)
                content = new CipherInputStream(content, cipher, blockSize);
            encryptedAsnString = new OctetString(content, blockSize);
        } else {
            if (content != null)
                content = new CipherInputStream(content, cipher, 1024);
            encryptedAsnString = new OctetString(content);
        }
        ConSpec conspec = new ConSpec(0, encryptedAsnString, true);
        con.addComponent(conspec);
        return con;
    }

    public ObjectID getContentType() {
        return contentType;
    }

    public AlgorithmID getContentAlgorithm() {
        return contentAlgorithm;
    }

    @Override
    public String toString() {
        StringBuffer dest = new StringBuffer();
        // contentType must be set, since its name is read for the description.
        dest.append("내용 타입: " + contentType.getName() + "\n");
        dest.append("내용 암호화 알고리즘: " + contentAlgorithm + "\n");
        return dest.toString();
    }
}
