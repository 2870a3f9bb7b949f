/*
 * Holds a certificate's extensions as DER-encoded value bytes keyed by ObjectID, in two tables
 * split by the critical flag. parse fills the tables from a SEQUENCE of extension entries, and
 * setExtension encodes an extension object into bytes. getExtension decodes stored bytes into a
 * new object on every call, using a class looked up by OID in a static register that the static
 * block fills. toAsn1 rebuilds the SEQUENCE from the tables. The register is static, so a register
 * call affects every instance.
 */
package com.normerio.hsjpki.pki.x509;

import com.normerio.hsjpki.crypto.set.ObjectIdentifierSet;
import com.normerio.hsjpki.crypto.set.ObjectSet;
import com.normerio.hsjpki.pki.exception.HsjpkiRuntimeException;
import com.normerio.hsjpki.pki.asn1.ASN1;
import com.normerio.hsjpki.pki.asn1.ASN1Exception;
import com.normerio.hsjpki.pki.asn1.BOOLEAN;
import com.normerio.hsjpki.pki.asn1.Constructed;
import com.normerio.hsjpki.pki.asn1.DERCoder;
import com.normerio.hsjpki.pki.asn1.ObjectID;
import com.normerio.hsjpki.pki.asn1.OctetString;
import com.normerio.hsjpki.pki.asn1.SEQUENCE;
import com.normerio.hsjpki.pki.x509.exts.AuthorityInfoAccess;
import com.normerio.hsjpki.pki.x509.exts.AuthorityKeyID;
import com.normerio.hsjpki.pki.x509.exts.BasicConstraints;
import com.normerio.hsjpki.pki.x509.exts.CRLDistributionPoints;
import com.normerio.hsjpki.pki.x509.exts.CRLNumber;
import com.normerio.hsjpki.pki.x509.exts.CertificatePolicies;
import com.normerio.hsjpki.pki.x509.exts.ErrorExtension;
import com.normerio.hsjpki.pki.x509.exts.ExtendedKeyUsage;
import com.normerio.hsjpki.pki.x509.exts.IssuerAltName;
import com.normerio.hsjpki.pki.x509.exts.KeyUsage;
import com.normerio.hsjpki.pki.x509.exts.NameConstraints;
import com.normerio.hsjpki.pki.x509.exts.PolicyConstraints;
import com.normerio.hsjpki.pki.x509.exts.PolicyMappings;
import com.normerio.hsjpki.pki.x509.exts.PrivateKeyUsagePeriod;
import com.normerio.hsjpki.pki.x509.exts.ReasonCode;
import com.normerio.hsjpki.pki.x509.exts.SubjectAltName;
import com.normerio.hsjpki.pki.x509.exts.SubjectKeyID;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * 인증서 확장 필드 도우미 클래스.
 * <p>
 * 인증서 확장 필드 그룹을 나타내며, 확장 필드들을 담고 있는 집합이다.
 */
public class X509Extensions {

    /**
     * Values are the raw bytes found inside each extension's OCTET STRING, not extension objects,
     * and the tables start with capacity 20.
     */
    private Hashtable criticalExtensions, nonCriticalExtensions;
    /**
     * Static initializers run in textual order, so this field must stay above the static block or
     * the register calls there would hit null.
     */
    private static ExtensionRegister extensionRegister = new ExtensionRegister();

    public X509Extensions() {
        criticalExtensions = new Hashtable(20);
        nonCriticalExtensions = new Hashtable(20);
    }

    /**
     * rootAsn is the SEQUENCE of extension entries, and the tables are filled from it.
     */
    public X509Extensions(ASN1 rootAsn) throws X509ExtensionException {
        this();
        parse(rootAsn);
    }

    static {
        // Only these OIDs decode to specific classes; getExtension turns any other stored OID into
        // an UnknownExtension.
        register(AuthorityKeyID.OID, AuthorityKeyID.class);
        register(BasicConstraints.OID, BasicConstraints.class);
        register(CertificatePolicies.OID, CertificatePolicies.class);
        register(CRLDistributionPoints.OID, CRLDistributionPoints.class);
        register(CRLNumber.OID, CRLNumber.class);
        register(ExtendedKeyUsage.OID, ExtendedKeyUsage.class);
        register(IssuerAltName.OID, IssuerAltName.class);
        register(KeyUsage.OID, KeyUsage.class);
        register(NameConstraints.OID, NameConstraints.class);
        register(PolicyConstraints.OID, PolicyConstraints.class);
        register(PolicyMappings.OID, PolicyMappings.class);
        register(PrivateKeyUsagePeriod.OID, PrivateKeyUsagePeriod.class);
        register(ReasonCode.OID, ReasonCode.class);
        register(SubjectAltName.OID, SubjectAltName.class);
        register(SubjectKeyID.OID, SubjectKeyID.class);
        register(AuthorityInfoAccess.OID, AuthorityInfoAccess.class);
    }

    /**
     * 확장 필드를 등록하다.
     * 
     * <pre>
     * 샘플 코드
     * 
     * X509Extensions.register(BasicConstraints.OID, BasicConstraints.class);
     * </pre>
     * 
     * @param oid
     *            확장 필드의 식별자를 지정한다.
     * @param implementClass
     *            확장 필드를 나타내는 클래스
     */
    public static void register(ObjectID oid, Class implementClass) {
        // Classes are filed under the X509BasicExtension category, the same category
        // createExtension looks them up in.
        extensionRegister.register(X509BasicExtension.class, oid, implementClass);
    }

    /**
     * getExtension catches the InstantiationException from here and falls back to
     * UnknownExtension.
     */
    public static X509BasicExtension createExtension(ObjectID oid) throws InstantiationException {
        return (X509BasicExtension) extensionRegister.getImplementation(
                X509BasicExtension.class, oid, false);
    }

    /**
     * Counts the two tables separately, so an OID stored in both tables counts twice.
     */
    public int size() {
        return criticalExtensions.size() + nonCriticalExtensions.size();
    }

    /**
     * 해당 식별자의 확장 필드를 반환한다.
     * 
     * @param oid
     *            확장 필드의 식별자
     */
    public X509BasicExtension getExtension(ObjectID oid) throws X509ExtensionInitException {

        byte[] extensionData = null;
        boolean isCritical = true;

        // The critical table is checked first, so if an OID sits in both tables the critical bytes
        // win.
        extensionData = (byte[]) criticalExtensions.get(oid);
        if (extensionData == null) {
            extensionData = (byte[]) nonCriticalExtensions.get(oid);
            if (extensionData == null)
                return null;
            else
                isCritical = false;
        }

        X509BasicExtension extension = null;

        try {
            // A fresh object is built on each call, so edits to the returned extension do not
            // reach the stored bytes until setExtension is called.
            extension = createExtension(oid);
        } catch (InstantiationException e) {
            extension = new UnknownExtension(oid);
        }

        extension.setCritical(isCritical);
        try {
            // Decode failures and the extension's own parse failures both become
            // X509ExtensionInitException carrying the OID and the flag.
            extension.setValue(DERCoder.decode(extensionData));
        } catch (ASN1Exception e) {
            throw new X509ExtensionInitException(oid, isCritical, e.toString());
        } catch (X509ExtensionException e) {
            throw new X509ExtensionInitException(oid, isCritical, e.toString());
        }

        return extension;
    }

    protected void parse(ASN1 rootAsn) throws X509ExtensionException {

        try {
            // Each entry is OID, optional BOOLEAN, value. With 3 components the flag is at index
            // 1; with 2 it defaults to false. The value is always the last component (index
            // len-1).
            for (int i = 0; i < rootAsn.countComponents2(); i++) {
                ASN1 tempAsn = rootAsn.getComponentAt2(i);
                ObjectID oid = (ObjectID) tempAsn.getComponentAt2(0);

                boolean isCritical;
                int len = tempAsn.countComponents2();
                if (len == 3)
                    isCritical = ((Boolean) tempAsn.getComponentAt2(1).getValue()).booleanValue();
                else
                    isCritical = false;
                // The OCTET STRING's value is kept as raw bytes and is only decoded later in
                // getExtension.
                byte[] extensionData = (byte[]) tempAsn.getComponentAt2(len - 1).getValue();
                // An OID repeated in the input with the same flag overwrites the earlier entry in
                // that table.
                if (isCritical)
                    criticalExtensions.put(oid, extensionData);
                else
                    nonCriticalExtensions.put(oid, extensionData);
            }
        } catch (ASN1Exception e) {
            throw new X509ExtensionException(e.getMessage());
        }
    }

    /**
     * 확장 필드를 추가하다. 동일한 식별자의 확장 필드가 존재하면 교체하고 true를 반환한다. 동일한 식별자의 확장 필드가
     * 존재하지 않으면 false를 반환한다.
     * 
     * @param extension
     *            확장 필드
     */
    public boolean setExtension(X509BasicExtension extension) throws X509ExtensionException {

        // Encoding happens before any table is touched, so an encoding failure leaves the tables
        // unchanged.
        byte[] extensionData = DERCoder.encode(extension.getValue());

        if (extension.isCritical()) {
            // Returns true only if the same table already held the OID; an entry for it under the
            // other flag stays where it is.
            return criticalExtensions.put(extension.getObjectID(), extensionData) != null;
        } else {
            return nonCriticalExtensions.put(extension.getObjectID(), extensionData) != null;
        }
    }

    /**
     * Looks up by a new ObjectID built from the string, critical table first. The stored array
     * itself is returned, so writing to it changes the stored value.
     */
    public byte[] getExtensionBytes(String oid) {
        byte[] rt = (byte[]) criticalExtensions.get(new ObjectID(oid));
        if (rt != null)
            return rt;
        return (byte[]) nonCriticalExtensions.get(new ObjectID(oid));
    }

    public void clear() {
        criticalExtensions.clear();
        nonCriticalExtensions.clear();
    }

    /**
     * 해당 인증서가 인식할 수 없는 확장 필드를 포함하고 있는지 체크한다.
     */
    public boolean hasUnknownExtensions() {
        try {

            // Only critical extensions are checked; unknown non-critical ones do not count.
            for (Enumeration criticalExtensions2 = criticalExtensions.keys(); criticalExtensions2
                    .hasMoreElements();) {
                ObjectID oid = (ObjectID) criticalExtensions2.nextElement();
                if (getExtension(oid) instanceof UnknownExtension)
                    return true;
            }

            return false;
        } catch (X509ExtensionException e) {
            // A critical extension that fails to decode is counted as unknown.
            return true;
        }
    }

    /**
     * 해당 인증서가 포함하고 있는 모든 확장 필드를 반환한다.
     */
    public Enumeration getExtensions() {
        // Critical extensions come first, then non-critical; order within each table follows
        // Hashtable key order.
        Vector vector = new Vector();
        for (Enumeration criticalExtensions2 = criticalExtensions.keys(); criticalExtensions2
                .hasMoreElements();) {
            ObjectID oid = (ObjectID) criticalExtensions2.nextElement();
            try {
                vector.addElement(getExtension(oid));
            } catch (X509ExtensionInitException e) {
                // A failed decode becomes an ErrorExtension with the same OID and flag, so every
                // stored key still yields one element.
                vector.addElement(new ErrorExtension(oid, true, e.getMessage()));
            }
        }

        for (Enumeration nonCriticalExtensions2 = nonCriticalExtensions.keys(); nonCriticalExtensions2
                .hasMoreElements();) {
            ObjectID oid = (ObjectID) nonCriticalExtensions2.nextElement();
            try {
                vector.addElement(getExtension(oid));
            } catch (X509ExtensionInitException e) {
                vector.addElement(new ErrorExtension(oid, false, e.getMessage()));
            }
        }
        return vector.elements();
    }

    /**
     * Builds a snapshot set; later changes to the table do not show in it.
     */
    public ObjectIdentifierSet getNonCriticalOids() {

        ObjectSet set = new ObjectSet();
        for (Enumeration e = nonCriticalExtensions.keys(); e.hasMoreElements();) {
            set.add(e.nextElement());
        }

        return set;
    }

    /**
     * 인증서에서 해당 식별자의 확장 필드를 삭제한다.
     * 
     * @return 삭제에 성공하면 true, 해당 확장 필드가 없어서 삭제되지 않으면 false
     */
    public boolean removeExtension(ObjectID oid) {

        // The critical table is tried first; if the OID is found there, any non-critical entry for
        // it is left in place.
        if (criticalExtensions.remove(oid) != null)
            return true;
        else
            return nonCriticalExtensions.remove(oid) != null;
    }

    /**
     * 확장 필드 그룹에 포함된 확장 필드가 있는지 체크한다.
     * <p>
     * 확장 필드 그룹에 포함된 확장 필드가 하나라도 있으면 true를 반환한다.
     */
    public boolean hasExtensions() {
        return !criticalExtensions.isEmpty() || !nonCriticalExtensions.isEmpty();
    }

    public boolean hasCriticalExtensions() {
        return !criticalExtensions.isEmpty();
    }

    public boolean hasExtension(ObjectID oid) {
        return criticalExtensions.containsKey(oid) || nonCriticalExtensions.containsKey(oid);
    }

    /**
     * Critical entries are written first. Non-critical entries omit the BOOLEAN, which parse reads
     * back as false when an entry has 2 components.
     */
    public ASN1 toAsn1() throws X509ExtensionException {
        Constructed root = new SEQUENCE();
        for (Enumeration e = criticalExtensions.keys(); e.hasMoreElements();) {
            Constructed c = new SEQUENCE();
            ObjectID temp = (ObjectID) e.nextElement();
            c.addComponent2(temp);
            c.addComponent2(new BOOLEAN(true));
            byte[] value = (byte[]) criticalExtensions.get(temp);
            if (value == null)
                throw new HsjpkiRuntimeException(
                        "\uD655\uC7A5\uD544\uB4DC\uC758 \uAC12\uC774 null\uC785\uB2C8\uB2E4.");
            // The raw bytes are wrapped back into an OCTET STRING, undoing what parse unwrapped.
            c.addComponent2(new OctetString(value));
            root.addComponent2(c);
        }

        for (Enumeration e = nonCriticalExtensions.keys(); e.hasMoreElements();) {
            Constructed c = new SEQUENCE();
            ObjectID temp = (ObjectID) e.nextElement();
            c.addComponent2(temp);
            byte[] value = (byte[]) nonCriticalExtensions.get(temp);
            if (value == null)
                throw new HsjpkiRuntimeException(
                        "\uD655\uC7A5\uD544\uB4DC\uC758 \uAC12\uC774 null\uC785\uB2C8\uB2E4.");
            c.addComponent2(new OctetString(value));
            root.addComponent2(c);
        }

        return root;
    }

    public String toString() {

        StringBuffer buffer = new StringBuffer();
        int count = 1;

        // Goes through getExtensions, so every entry is decoded, and undecodable ones print as
        // ErrorExtension; entries are numbered from 1.
        for (Enumeration extensions = getExtensions(); extensions.hasMoreElements();) {
            X509BasicExtension extension = (X509BasicExtension) extensions.nextElement();
            buffer.append("\uD655\uC7A5\uD544\uB4DC #" + count + "    ");
            buffer.append(extension.isCritical() ? "CRITICAL        " : "NON-CRITICAL    ");
            // A null or blank OID string prints a fixed message in place of the "oid=" prefix.
            String oid = extension.getOidString();
            buffer
                    .append((oid == null || oid.trim().length() == 0) ? "\uC54C \uC218 \uC5C6\uB294 \uD655\uC7A5\uD544\uB4DC\uC785\uB2C8\uB2E4."
                            : oid + "=");
            buffer.append(extension + "\n");
            count++;
        }

        return buffer.toString();
    }

    public ObjectIdentifierSet getCriticalOids() {

        ObjectSet set = new ObjectSet();
        for (Enumeration e = criticalExtensions.keys(); e.hasMoreElements();) {
            set.add(e.nextElement());
        }

        return set;
    }

}
