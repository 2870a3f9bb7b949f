package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.Named;
import com.normerio.hsjpki.crypto.PrivateKey2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.Signature;
import com.normerio.hsjpki.crypto.SignatureException;
import com.normerio.hsjpki.crypto.certificate.CRLException;
import com.normerio.hsjpki.crypto.certificate.Certificate2;
import com.normerio.hsjpki.crypto.certificate.X509CRL2;
import com.normerio.hsjpki.crypto.certificate.X509CRLEntry;
import com.normerio.hsjpki.crypto.set.ObjectIdentifierSet;
import com.normerio.hsjpki.crypto.set.ObjectSet;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.ASN1Info;
import com.normerio.hsjpki.pki.asn1.ASN1Structure;
import com.normerio.hsjpki.pki.asn1.ASN1Type;
import com.normerio.hsjpki.pki.asn1.AlgorithmID;
import com.normerio.hsjpki.pki.asn1.BitString;
import com.normerio.hsjpki.pki.asn1.ChoiceOfTime;
import com.normerio.hsjpki.pki.asn1.ConSpec;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.INTEGER;
import com.normerio.hsjpki.pki.asn1.Name;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * 이 클래스는 X.509 CRL을 저장하고 다루기 위한 클래스이다.
 * <p>
 * CRL은 폐지된 인증서들의 목록과 갱신된 시각, 다음 갱신될 시각, 해당 CRL을 발급한 발급자의 정보 등을 갖는다.
 * <p>반드시 필요한 정보만을 갖고 있는 것은 버전 1이며, 버전 2는 확장필드를 더 갖는다.
 *
 * @see X509Certificate
 * @see RevokedCertificate
 *
 */
public class X509CRL extends X509CRL2 implements ASN1Structure {

    //CRL 버전. 확장필드를 가질 경우 버전 2
    private int version = 1;

    private ASN1Info tbsCertList;
    //ASN.1으로 encoding 된 값
    private ASN1Info encoded;

    //발급자. 보통 CA
    private Name issuer;
    //현재 갱신시각과 다음 갱신시각
    private ChoiceOfTime thisUpdate, nextUpdate;
    //서명 알고리즘
    private AlgorithmID signatureAlgorithm;

    //폐지 인증서들. 각 폐지 인증서의 키는 인증서의 시리얼번호
    private Hashtable revokedCertificates = new Hashtable();

    //확장필드.. 버전 1과는 호환이 안되지만, 버전 2와는 호완된다.
    private X509Extensions extensions;

    //서명을 처리할 엔진
    private Signature signer;

    //------------------------------------------------------------------------
	// Constructor
    //------------------------------------------------------------------------

    /**빈 X509CRL 객체를 생성한다.
     */
    public X509CRL() {
        // An unsigned instance starts with an empty encoding, so the encoding getters have no CRL
        // data until sign has been called.
        encoded = new ASN1Info();
    }

    /**CRL 파일로부터 X509CRL 객체를 생성한다.
     * @param in CRL 파일로 부터의 입력 스트림
     * @throws CRLException 해독 과정에서 문제 발생
     * @throws IOException 스트림 처리 과정에서 문제 발생
     */
    public X509CRL( InputStream in )
            throws CRLException, IOException {
        try {
            if ((encoded = new ASN1Info(in)) != null) {
                parseCertList();
            }
        }
        catch (ASN1Exception ane) {
            throw new CRLException(ane.toString());
        }
    }

    /**새로운 X509CRL 객체를 생성한다. 인자로 CRL 해독을 위한 데이터를 전해준다.
     * @param crldata CRL 정보
     * @throws CRLException CRL 해독 과정에서 문제 발생
     */
    public X509CRL( byte[] crldata )
            throws CRLException {
        try {
            if ((encoded = new ASN1Info(crldata)) != null) {
                parseCertList();
            }
        }
        catch (ASN1Exception ane) {
            throw new CRLException(ane.toString());
        }
    }

    //------------------------------------------------------------------------
	// Methods
    //------------------------------------------------------------------------

    /**CertificateList 부분을 인코딩 한다. 서명값을 추가하기 전까지의 CRL 부분이다.
     * @throws CRLException 생성에 필요된 정보가 부족하거나, 인코딩 과정에서 문제 발생
     */
    private void buildTbsCertList() throws CRLException {

        if (signatureAlgorithm == null)
            throw new CRLException("서명 알고리즘이 설정되지 않았습니다.");
        if (issuer == null)
            throw new CRLException("발급자가 설정되지 않았습니다.");
        if (thisUpdate == null)
            throw new CRLException("현재 갱신시각이 설정되지 않았습니다.");
        if(nextUpdate == null)
            throw new CRLException("다음 갱신시각이 설정되지 않았습니다.");

        // Any extensions, even an empty set, force version 2. Once raised, version is never
        // lowered, even after extensions are gone.
        if (extensions != null) {
            version = 2;
        }

        try {

            Constructed seq = new SEQUENCE();
            //tbsCertList.version
            if(version > 1)
                seq.addComponent(new INTEGER(version - 1));
            //tbsCertList.signature
            seq.addComponent(signatureAlgorithm.toAsn1());
            //tbsCertList.issuer
            seq.addComponent(issuer.toAsn1());
            //tbsCertList.this_update
            seq.addComponent(thisUpdate.toASN1Object());
            //tbsCertList.next_update
            if(nextUpdate != null)
                seq.addComponent(nextUpdate.toASN1Object());
            //tbsCertList.revoked_certificates
            if (revokedCertificates.size() > 0)
                seq.addComponent(buildRevokedList());
            //tbsCertList.crl_extensions
            if(extensions != null)
                seq.addComponent(new ConSpec(0, extensions.toAsn1()));

            tbsCertList = new ASN1Info(seq);
        }
        catch (ASN1Exception ane) {
            throw new CRLException(ane.getMessage());
        }
        catch (X509ExtensionException eee) {
            throw new CRLException(eee.getMessage());
        }
    }

    /**CertificateList 부분을 해석한다
     * @throws CRLException 해석과정에서 문제 발생
     */
    private void parseCertList() throws CRLException {
        try {
            int i = 0;
            tbsCertList = new ASN1Info(encoded.getComponentAt(0));
            ASN1 curr = tbsCertList.getComponentAt(i);
            //tbsCertList.version
            if (curr.isType(ASN1Type.integerType)) {
                // The encoded version is zero based. INTEGER 1 becomes version 2. When the INTEGER
                // is absent, version keeps its default of 1 and i stays at 0, so signature is read
                // from index 0.
                version = ((BigInteger) curr.getValue()).intValue() + 1;
                i++;
            }
            //tbsCertList.signature
            signatureAlgorithm = new AlgorithmID(tbsCertList.getComponentAt(i++));
            //tbsCertList.issuer
            issuer = new Name(tbsCertList.getComponentAt(i++));
            //tbsCertList.this_update
            thisUpdate = new ChoiceOfTime(tbsCertList.getComponentAt(i++));

            //thisUpdate 이후 필드부터는 어떤 필드가 올지 보장되지 않기에, 한 곳에 모아서 처리한다.
            for (; i < tbsCertList.countComponents(); i++) {
                curr = tbsCertList.getComponentAt(i);
                //next_update
                if (curr.isType(ASN1Type.utcTimeType) || curr.isType(ASN1Type.generalizedTimeType)) {
                    nextUpdate = new ChoiceOfTime(tbsCertList.getComponentAt(i));
                }
                //revoked_certificates
                else if (curr.isType(ASN1Type.sequenceType)) {
                    addRevokedFrom(curr);
                }
                //crl_extensions
                else if (curr.isType(ASN1Type.contextSpecificTag128Type)) {
                    if (curr.getType().getTagNumber() == 0) {
                        extensions = new X509Extensions( (ASN1) curr.getValue());
                    }
                    else throw new CRLException("알 수 없는 CRL 포맷입니다.");
                }
                else {
                    throw new CRLException("알 수 없는 CRL 포맷입니다.");
                }
            }
        }
        catch (ASN1Exception ane) {
            throw new CRLException(ane.getMessage());
        }
        catch (X509ExtensionException e) {
            throw new CRLException(e.getMessage());
        }
    }

    /**저장된 폐지된 인증서 정보를 ASN1 형태로 반환한다.
     * @throws CRLException 인코딩 진행중 문제 발생
     */
    private ASN1 buildRevokedList() throws CRLException {
        Constructed seq = new SEQUENCE();
        // Hashtable enumeration order is not insertion order, so the encoded entries may come out
        // in any order.
        Enumeration revocations = revokedCertificates.elements();
        while (revocations.hasMoreElements())
            seq.addComponent( ( (RevokedCertificate) revocations.nextElement()).toASN1());
        return seq;
    }

    /**ASN.1 구조로 된 폐지 인증서 정보를 RevokedCertificate 객체로 바꾼다.
     * @param revokedSeq 폐지 인증서 ASN.1 데이터
     */
    private void addRevokedFrom(ASN1 revokedSeq) throws CRLException {
        for (int i = 0; i < revokedSeq.countComponents2(); i++) {
            RevokedCertificate revokedCert = new RevokedCertificate(revokedSeq.getComponentAt2(i));
            // Entries are keyed by serial number, so a later entry with the same serial replaces
            // the earlier one.
            revokedCertificates.put(revokedCert.getSerialNumber(), revokedCert);
        }
    }


    /**DER 인코딩 된 데이터를 반환한다.
     * @see ASN1Structure#toAsn1()
     */
    @Override
    public ASN1 toAsn1() {
        return encoded.getRoot();
    }

    /**이 CRL에 속해야 하는 인증서의 폐지 정보를 반환한다.
     * @param cert 폐지 정보의 주인 인증서
     * @return 폐지된 경우, 폐지 정보를 반환한다. 폐지된 적이 없다면 null을 반환한다.
     */
    public RevokedCertificate getRevokedCertificate(X509Certificate cert) {
        // A null cert throws NullPointerException.
        return findRevoked(cert.getSerialNumber());
    }

    /**CRL의 발급자를 설정한다.
     * @param issuer 발급자를 표현하는 인스턴스. Name 클래스의 인스턴스여야 한다.
     */
    public void setIssuer(Named issuer) {
        try {
            // Casting null succeeds, so a null issuer is accepted here and only rejected when the
            // TBS part is built.
            this.issuer = (Name) issuer;
        }
        catch (Exception e) {
            throw new IllegalArgumentException("발급자가 Name의 인스턴스가 아닙니다.");
        }
    }

    /**DER 인코딩 된 데이터를 이용해 이 인스턴스를 설정한다.
     * @see ASN1Structure#fromAsn1(ASN1)
     */
    @Override
    public void fromAsn1(ASN1 asnData) {
        try {
            if ((encoded = new ASN1Info(asnData)) != null) {
                try {
                    parseCertList();
                }
                catch (CRLException ce) {
                    // A CRLException from parsing is turned into an ASN1Exception here, so
                    // fromAsn1 callers see a single exception type for both decoding and format
                    // errors.
                    throw new ASN1Exception(ce.getMessage());
                }
            }
        }
        catch (Throwable t) {
            // fromAsn1 declares no checked exceptions, so ASN1Exception and anything else are
            // rethrown unchanged, without wrapping, and callers may receive a checked exception
            // they did not declare.
            throw sneakyThrow(t);
        }
    }

    /**CRL의 서명알고리즘을 설정한다.
     * @param sigAlg 서명알고리즘의 ASN.1 구조
     * @throws AlgorithmNotFoundException 해당 알고리즘이 구현되지 않음.
     */
    public void setSignatureAlgorithm(AlgorithmID sigAlg) throws AlgorithmNotFoundException {
        this.signatureAlgorithm = sigAlg;
        try {
            this.signer = (Signature) signatureAlgorithm.findEngine();
        }
        catch (ClassCastException cce) {
            throw new AlgorithmNotFoundException(signatureAlgorithm.toString() + "이 구현되지 않았습니다.");
        }
    }

    /**폐지된 인증서 정보를 CRL에 추가한다.
     * @param revokedCert 폐지된 인증서 정보.
     */
    public void addRevokedCertificate(RevokedCertificate revokedCert) {
        revokedCertificates.put(revokedCert.getSerialNumber(), revokedCert);
    }

    /**지정한 인증서(cert)를 날짜(date)에 폐지된 것으로 이 CRL에 추가한다.
     * @param cert 폐지인증서
     * @param date 폐지할 날짜
     */
    public void revoke(X509Certificate cert, Date date) {
        revokedCertificates.put(cert.getSerialNumber(), new RevokedCertificate(cert, date));
    }

    /**다음 업데이트 될 시점을 설정한다.
     * @param date 다음 업데이트 될 시점
     */
    public void setNextUpdate(Date date) {
        nextUpdate = new ChoiceOfTime(date);
    }

    /**인증서가 폐지되었는지 확인한다.
     * @param cert 인증서
     * @return 폐지되었다면 true, 아니면 false
     */
    @Override
    public boolean isRevoked(Certificate2 cert) {
        // Only X509Certificate is accepted. Any other Certificate2 throws ClassCastException.
        return getRevokedCertificate((X509Certificate) cert) != null;
    }

    /**CRL이 포함한 확장필드의 개수를 반환한다.
     * @return 확장필드의 개수
     */
    public int getExtensionCount() {
        return extensions == null? 0 : extensions.size();
    }
    
    /**확장필드 정보를 갱신한다.
     */
    public void refreshExtensions() {
        // X509Extensions keeps every value encoded as it is set; there is nothing to refresh.
    }
    
    /**서명 알고리즘의 파라미터를 인코딩하여 반환한다.
     * @return 인코딩된 파라미터. 파라미터가 없으면 null을 반환한다.
     */
    @Override
    public byte[] getSigAlgParams() {
        ASN1 sig = signatureAlgorithm.getParameters();
        if(sig == null)
            return null;
        try {
            ASN1Info sigInfo = new ASN1Info(sig);
            return sigInfo.getEncoded();
        }
        catch (ASN1Exception ce) {
            throw new RuntimeException(ce.toString());
        }
    }

    /**이 CRL의 최신 업데이트한 날자를 반환한다.
     * @return 업데이트한 날자
     */
    @Override
    public Date getThisUpdate() {
        // This throws NullPointerException if thisUpdate was never set or parsed.
        return thisUpdate.getDate();
    }

    /**서명 알고리즘명을 반환한다.
     * @return 서명 알고리즘명
     */
    @Override
    public String getSigAlgName() {
        return signatureAlgorithm.getOidName();
    }

    /**tbsCertList부분의 바이트 표현을 반환한다.
     * @return 바이트 표현
     * @throws CRLException ASN.1 구조체 인코딩/디코딩 과정의 문제
     */
    @Override
    public byte[] getTBSCertList() throws CRLException {
        try {
            return encoded.getSequenceBytes();
        }
        catch (ASN1Exception ce) {
            throw new CRLException(ce.toString());
        }
    }

    /**서명 알고리즘의 OID를 반환한다.
     * @return OID
     */
    @Override
    public java.lang.String getSigAlgOID() {
        return signatureAlgorithm.getOidNumber();
    }

    /**발행자를 반환한다.
     * @return 발행자. Name 클래스 타입.
     */
    @Override
    public Named getIssuerX500Principal() {
        return issuer;
    }

    /**이 CRL의 버전을 반환한다.
     * @return CRL버전.
     */
    @Override
    public int getVersion() {
        return version;
    }

    /**다음 업데이트 시점을 반환한다.
     * @return 다음 업데이트할 시점. 설정되지 않았다면 null을 반환한다.
     */
    @Override
    public Date getNextUpdate() {
        return nextUpdate == null ? null : nextUpdate.getDate();
    }

    /**인코딩 된 바이트 데이터를 반환한다.
     * @return 인코딩된 CRL 정보
     */
    @Override
    public byte[] getEncoded() {
        return getDerBytes();
    }

    /**폐지된 인증서들의 집합을 반환한다.
     * @return 폐지된 인증서들의 집합. 객체의 원형은 RevokedCertificate
     */
    @Override
    public ObjectIdentifierSet getRevokedCertificates() {
        ObjectSet result = new ObjectSet();
        Enumeration revokedCertificates = getRevokedCertificates2();
        while(revokedCertificates.hasMoreElements())
            result.add((RevokedCertificate) revokedCertificates.nextElement());
        return result;
    }

    /**서명값을 반환한다.
     * @return 서명값 BIT STRING의 바이트
     */
    @Override
    public byte[] getSignature() {
        try {
            // This is the signature BIT STRING value. It requires a signed or parsed instance
            // whose outer sequence has an index 2.
            return (byte[]) ((BitString)encoded.getComponentAt(2)).getValue();
        }
        catch (ASN1Exception ce) {
            throw new RuntimeException(ce.toString());
        }
    }

    /**CRL의 DER 바이트 표현을 반환한다.
     * @return DER 바이트 표현
     */
    public byte[] getDerBytes() {
        return encoded.getEncoded();
    }

    /**포함한 확장필드의 OID를 반환한다.
     * @return OID 리스트. 확장필드가 없다면 null을 반환한다.
     */
    public Enumeration getExtensionOids() {
        // With no extensions this returns null, not an empty enumeration, and so do the other OID
        // getters.
        return extensions == null? null:extensions.getExtensions();
    }

    /**인코딩된 CRL 데이터로부터 계산한 해시를 반환한다.
     * @return 해시값
     */
    public byte[] getTbsCertListBytes() {
        // This returns an MD5 digest of the whole encoding, not the raw TBS bytes.
        return encoded.computeMd5();
    }

    /**폐지 인증서 정보를 모두 지운다.
     */
    public void clearRevoked() {
        // This only changes the in-memory list. The signed encoding keeps its entries until the
        // next sign.
        revokedCertificates.clear();
    }

    /**서명 알고리즘 정보를 반환한다.
     * @return 서명 알고리즘 정보
     */
    public AlgorithmID getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /**CRL이 Critical 확장필드를 갖고 있는지 반환한다.
     * @return Critical 확장필드를 갖고 있다면 true, 아니면 false
     */
    public boolean hasCriticalExtension() {
        return extensions == null? false : extensions.hasCriticalExtensions();
    }

    /**모든 폐지된 인증서들의 정보를 읽어오는 열거자를 반환한다.
     * @return 모든 폐지된 인증서들의 정보를 읽어오는 열거자. 원형은 RevokedCertificate
     */
    public Enumeration getRevokedCertificates2() {
        return revokedCertificates.elements();
    }

    /**Critical 확장필드의 OID를 반환한다.
     * @return OID 리스트. 확장필드가 없다면 null을 반환한다.
     */
    @Override
    public ObjectIdentifierSet getCriticalExtensionOIDs() {
        return extensions == null ? null : extensions.getCriticalOids();
    }

    /**CRL이 포함한 확장필드 중 지원되지 않는 critical 확장필드를 갖고 있는지 확인한다.
     * @return 지원되지 않는 Critical 확장필드를 갖고 있다면 true, 아니면 false
     */
    @Override
    public boolean hasUnsupportedCriticalExtension() {
        return extensions == null? false : extensions.hasUnknownExtensions();
    }
    
    /**Non Critical 확장필드의 OID 리스트
     * @return OID 리스트. 확장필드가 없다면 null을 반환한다.
     */
    @Override
    public ObjectIdentifierSet getNonCriticalExtensionOIDs() {
        return extensions == null? null : extensions.getNonCriticalOids();
    }

    /**지정한 OID에 해당하는 확장필드 데이터를 반환한다.
     * @param oid 확장필드 oid
     * @return 확장필드 정보
     * @throws X509ExtensionInitException 확장필드 생성 과정중의 문제 발생
     */
    public X509BasicExtension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return extensions == null? null : extensions.getExtension(oid);
    }

    /**서명알고리즘을 OID를 이용해 지정한다.
     * @param sigAlgOid 서명알고리즘의 OID
     * @throws AlgorithmNotFoundException 지정한 알고리즘을 찾을 수 없거나 구현되지 않음.
     */
    public void setSignatureAlgorithmOid(ObjectID sigAlgOid) throws AlgorithmNotFoundException {
        // The algorithm is created without parameters, so getSigAlgParams returns null for it.
        this.signatureAlgorithm = new AlgorithmID(sigAlgOid, null);
        try {
            this.signer = (Signature) signatureAlgorithm.findEngine();
        }
        catch (ClassCastException cce) {
            throw new AlgorithmNotFoundException(signatureAlgorithm.toString() + "이 구현되지 않았습니다.");
        }
    }

    /**이 OID에 해당하는 확장필드를 갖고 있는지 확인한다.
     * @return 지정한 확장필드를 갖고 있다면 true, 아니면 false
     */
    public boolean hasExtension(ObjectID oid) {
        return extensions == null? false : extensions.hasExtension(oid);
    }

    /**지정한 시리얼 번호를 갖는 인증서가 폐지되었는지 확인한다.
     * @param serial 시리얼 번호
     * @return 폐지되었다면 true, 아니면 false
     */
    public boolean isRevoked(BigInteger serial) {
        return findRevoked(serial) != null;
    }

    /**DER 인코딩 된 데이터를 지정한 스트림에 기록한다.
     * @param out 기록할 스트림
     * @throws IOException 스트림 처리 과정에서 문제 발생
     */
    public void encodeTo(OutputStream out) throws IOException {
        encoded.write(out);
    }

    /**지정한 시리얼 번호를 갖는 폐지된 인증서 정보를 삭제한다.
     * @param serial 시리얼 번호
     * @return 제대로 삭제되었으면 true, 아니면 false
     */
    public boolean removeRevoked(BigInteger serial) {
        // Unlike findRevoked, removal goes through the map key, so serial must equal the key
        // produced by getSerialNumber.
        return revokedCertificates.remove(serial) != null;
    }

    /**지정한 OID에 해당하는 확장필드의 DER 데이터를 반환한다.
     * @param oidSource 풀어야 될 OID 문자열
     * @return 확장필드의 DER 데이터. 확장필드가 없다면 null을 반환한다.
     */
    @Override
    public byte[] getExtensionValue(String oidSource) {
        return extensions == null? null : extensions.getExtensionBytes(oidSource);
    }

    /**폐지된 인증서 정보를 반환한다.
     * @param serialNumber 반환하고자 하는 폐지된 인증서의 시리얼번호
     * @return 폐지된 인증서 정보. null일수 도 있음.
     */
    @Override
    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber) {
        return findRevoked(serialNumber);
    }


    /**CRL에 서명을 한다.
     * @param key 키 객체
     * @throws CRLException CRL의 정보가 부족하거나 서명과정에서 문제 발생
     * @throws InvalidKeyException2 키가 잘못된 경우
     */
    public void sign(PrivateKey2 key) throws CRLException, InvalidKeyException2 {
        // The TBS part is rebuilt from the current fields on every call, so changes made since the
        // last sign are included. signer is set only by setSignatureAlgorithm or
        // setSignatureAlgorithmOid, not by parsing; an instance that was only parsed needs one of
        // them called before sign.
        buildTbsCertList();
        signer.initSign(key);
        BitString sig;
        try {
            signer.update(tbsCertList.getEncoded());
            sig = new BitString(signer.sign());
        }
        catch (SignatureException se) {
            throw new CRLException(se.getMessage());
        }
        try {
            // The outer layout is tbsCertList, algorithm, signature. verify and getSignature
            // read the BIT STRING at index 2, so this order must stay fixed.
            Constructed seq = new SEQUENCE();
            seq.addComponent(tbsCertList.getRoot());
            seq.addComponent(signatureAlgorithm.toAsn1());
            seq.addComponent(sig);
            // encoded changes only here and in parsing. Until sign is called again, toAsn1,
            // getEncoded, encodeTo and verify do not reflect later setter, revoke or extension
            // changes.
            encoded = new ASN1Info(seq);
        }
        catch (ASN1Exception ane) {
            throw new CRLException(ane.getMessage());
        }
    }

    /**서명 검증을 한다.
     * @param sigPublicKey 서명자의 공개키
     * @throws SignatureException 서명 과정상 문제가 발생되었거나 검증과정에서 문제 발생
     * @throws InvalidKeyException2 서명자의 공개키가 잘못된 경우
     */
    @Override
    public void verify(PublicKey2 sigPublicKey) throws SignatureException, InvalidKeyException2 {
        verify(sigPublicKey, null);
    }

    /**서명 검증을 한다.
     * @param sigPublicKey 서명자의 공개키
     * @param provider 사용할 provider. null이면 "hsjpki"를 사용한다.
     * @throws SignatureException 서명 과정상 문제가 발생되었거나 검증과정에서 문제 발생
     * @throws InvalidKeyException2 서명자의 공개키가 잘못된 경우
     */
    @Override
    public void verify(PublicKey2 sigPublicKey, String provider)
            throws SignatureException, InvalidKeyException2 {
        // A fresh engine is created for each verification, chosen by the algorithm name from the
        // encoded data. This replaces any signer set for signing.
        if(provider == null)
            signer = Signature.getInstance(signatureAlgorithm.getOidName(), "hsjpki");
        else
            signer = Signature.getInstance(signatureAlgorithm.getOidName(), provider);
        byte[] sig;
        byte[] tbsdata;
        try {
            // The signature value is the BIT STRING at index 2 of the outer sequence, as laid out
            // by sign.
            sig = (byte[]) ((BitString) encoded.getComponentAt(2)).getValue();
            tbsdata = encoded.getSequenceBytes();
        }
        catch (ASN1Exception ce) {
            throw new SignatureException(ce.getMessage());
        }
        signer.initVerify(sigPublicKey);
        signer.update(tbsdata);
        if(!signer.verify(sig))
            throw new SignatureException("서명 검증 오류 발생!");
    }

    //extensions에 확장필드를 하나 추가한다.
    public void addExtension(X509BasicExtension extension) throws X509ExtensionException {
        // The set is created lazily. Once it exists, the next sign writes version 2.
        if(extensions == null)
            extensions = new X509Extensions();
        extensions.setExtension(extension);
    }

    //thisUpdate를 설정한다.
    public void setThisUpdate(Date thisUpdate) {
        this.thisUpdate = new ChoiceOfTime(thisUpdate);
    }

    //지정한 시리얼 번호에 대한 폐지 정보가 있는 경우 반환하고, 아니면 null 반환.
    public RevokedCertificate findRevoked(BigInteger serialNo) {

        // The stored values are scanned and compared with equals, so lookups do not depend on the
        // map key. A null serialNo throws NullPointerException.
        Enumeration revocations = revokedCertificates.elements();

        while(revocations.hasMoreElements()) {
            RevokedCertificate rc = (RevokedCertificate) revocations.nextElement();
            if(serialNo.equals(rc.getSerialNumber()))
                return rc;
        }

        return null;
    }

    /**
     * signatureAlgorithm, issuer and thisUpdate must already be set, or this throws
     * NullPointerException. Numbering starts at 1 and follows hashtable order.
     */
    public String describe( boolean detail ) {

        StringBuffer s = new StringBuffer();
        s.append( "버전: X.509 v" + version + " CRL\n" );
        s.append( "서명 알고리즘: " + signatureAlgorithm.toString() + "\n" );
        s.append( "발급자: " + issuer.toString() + "\n" );
        s.append( "현재 갱신시각: " + thisUpdate.toString() + "\n" );

        if(nextUpdate != null)
            s.append( "다음 갱신시각: " + nextUpdate.toString() + "\n" );

        if(extensions != null) {
            if(detail)
                s.append(extensions);
            else
                s.append("확장필드: " + extensions.size());
        }

		if(detail) {
            Enumeration enumeration = revokedCertificates.elements();
            int i = 1;
			while ( enumeration.hasMoreElements() ) {
                RevokedCertificate rc = (RevokedCertificate) enumeration.nextElement();
                s.append( String.valueOf( i )).append( ": " ).append( rc.describe( detail ) );
                i++;
			}
		}
		else {
            s.append("현재 CRL은 " + revokedCertificates.size() + " 개의 폐지된 인증서를 포함하고 있습니다.");
		}

        return s.toString();
    }

    @Override
    public String toString() {
    	return describe( false );
    }

    //검사 예외를 선언 없이 그대로 다시 던진다.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased at runtime, so any Throwable, checked or not, leaves
        // here unchanged. The RuntimeException return type only lets callers write "throw
        // sneakyThrow(t)", so the compiler sees the call as ending the method.
        throw (T) thrown;
    }
}
