/*
 * Checks that a user certificate's signature was made by one of a configured set of trusted CA
 * certificates. The CA certificates arrive as file paths or Base64 strings, become DER bytes, and
 * are parsed in setCaInfosByDer into CaInfo records, which are published as a static array shared
 * by every instance. The verify methods take a user certificate as a path, Base64 text or bytes
 * and find the CA whose subject DN matches the certificate's issuer DN. They then check the
 * signature with that CA's public key. The CA set must be loaded before verifying, otherwise
 * findCaIndex returns -1 and verification throws.
 */
package com.normerio.hsjpki.process;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.common.util.DateFormatUtils;
import com.normerio.hsjpki.crypto.AlgorithmNotFoundException;
import com.normerio.hsjpki.crypto.InvalidKeyException2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.Signature;
import com.normerio.hsjpki.crypto.SignatureException;
import com.normerio.hsjpki.pki.x509.X509Certificate;
import com.normerio.hsjpki.toolkit.HSJUtil;
import core.lib.license.LicenseManager;

import java.io.ByteArrayInputStream;

public class CaCertVerifier {

    /**
     * Prefix on every thrown message and console line from this class.
     */
    private final String LOG_PREFIX = "CertVerifyWithCA:";

    /**
     * Holds what one trusted CA contributes: publicKey and subjectDN are used for verification,
     * while serial and notAfter are only printed after loading.
     */
    private class CaInfo {
        public String  serial     = null;
        public String  subjectDN  = null;
        public String  notAfter   = null;
        public PublicKey2 publicKey = null;
    }

    /**
     * Static, so one load is seen by all instances, and each successful setCaInfosByDer replaces
     * the whole array; null until the first successful load.
     */
    private static CaInfo[] caInfos = null;

    /**
     * Success message of the last successful verifyUserCert2 on this instance; a failed
     * verification throws and leaves the previous value in place.
     */
    private String  result          = "";

    /**
     * Gets a Signature engine for alg from ProviderConstants.PROVIDER, initialises it with the CA
     * public key, feeds the to-be-signed bytes and checks sig against them. A mismatch returns
     * false, while any exception is rethrown as a plain Exception whose message carries the
     * cause's type and text but not the cause object.
     */
    private boolean verifySignature(String alg, PublicKey2 pubKey, byte [] tbs, byte [] sig)
            throws Exception
    {
        Signature sigEngine = null;

        boolean ret = false;

        try{
            sigEngine = Signature.getInstance(alg, ProviderConstants.PROVIDER);

            sigEngine.initVerify(pubKey);

            sigEngine.update(tbs);

            ret = sigEngine.verify(sig);
        }
        catch(AlgorithmNotFoundException ane){
            throw new Exception(LOG_PREFIX + "NoSuchAlgorithmException:"+alg+":"+ane.toString());
        }
        catch(InvalidKeyException2 ike){
            throw new Exception(LOG_PREFIX + "InvalidKeyException:"+ike.toString());
        }
        catch(SignatureException se){
            throw new Exception(LOG_PREFIX + "SignatureException:"+se.toString());
        }
        catch(Exception e){
            throw new Exception(LOG_PREFIX + "Exception:"+e.toString());
        }

        return ret;
    }

    /**
     * Compares issuerDN case-insensitively against each loaded CA subject DN in order, so with
     * duplicate DNs the lowest index wins; returns -1 after printing a message when nothing is
     * loaded or nothing matches.
     */
    private int findCaIndex(String issuerDN){
        if(caInfos == null){
            System.out.println(LOG_PREFIX + "findCA error. caInfos is null.");
            return -1;
        }

        for(int i=0; i<caInfos.length; i++){
            if(issuerDN.equalsIgnoreCase(caInfos[i].subjectDN)){
                return i;
            }
        }

        System.out.println(LOG_PREFIX + "findCA error. Issuer DN not found in caInfos.("+issuerDN+")");

        return -1;
    }

    //##########################################################################
    // main method
    //##########################################################################

    public static void main(String[] args) {

        LicenseManager.load("/Users/developer/Downloads/HSJPKI_TestSystem_0.0.0.0.lic");

        String[] paths = {
                "/Volumes/WORK/DEV_APP/MobilePKI_LAST/SERVER/neojpki/chainverify/ca/TradeSignCA2.der",
                "/Volumes/WORK/DEV_APP/MobilePKI_LAST/SERVER/neojpki/chainverify/ca/yessignCAClass1.der",
                "/Volumes/WORK/DEV_APP/MobilePKI_LAST/SERVER/neojpki/chainverify/ca/yessignCA.der",
        };

        // Set Trust CAs
        CaCertVerifier caCertVerifier = new CaCertVerifier();
        try{
            caCertVerifier.setCaInfosByPath(paths);
        }
        catch(Exception e){
            // A failed CA load only prints the trace, so the verification below still runs and
            // fails when it looks up the issuer.
            e.printStackTrace();
        }

        // A second instance can verify because caInfos is static, so the set loaded through the
        // first instance is visible here.
        CaCertVerifier caCertVerifier2 = new CaCertVerifier();

        try{
            caCertVerifier2.verifyUserCertByPath2("/Volumes/WORK/DEV_APP/MobilePKI_LAST/SERVER/neojpki/chainverify/user/usercert.der");
        }
        catch(Exception e){
            e.printStackTrace();
        }

    }

    //##########################################################################
    // public interface method
    //##########################################################################

    public static boolean isCaInfoSet(){

        // Becomes true after the first successful load and stays true, because a failed load never
        // resets caInfos.
        if(caInfos != null){
            return true;
        }
        else{
            return false;
        }
    }

    public String getResult(){
        return result;
    }

    /**
     * Decodes the Base64 text and hands the bytes to verifyUserCert2; a decoding failure puts the
     * full input in the message.
     */
    public void verifyUserCertByB642(String strUserCert)
            throws Exception
    {
        if(strUserCert == null){
            throw new Exception(LOG_PREFIX + "verifyUserCertByB64() input is null.");
        }

        byte [] bUserCert = null;

        try{
            bUserCert = HSJUtil.decodeB64(strUserCert);
        }
        catch(Exception e){
            throw new Exception(LOG_PREFIX + "verifyUserCertByB64() base64 decoding error. DATA="+strUserCert+". Exception="+e.toString());
        }

        verifyUserCert2(bUserCert);
    }

    /**
     * Parses the certificate, extracts the to-be-signed bytes, signature, algorithm name, serial
     * and both DNs, looks up the issuing CA, normalises the algorithm name and verifies. It throws
     * on a parse failure, an unknown issuer or a signature mismatch, and sets result only on
     * success.
     */
    public void verifyUserCert2(byte[] bUserCert)
            throws Exception
    {
        if(bUserCert == null){
            throw new Exception(LOG_PREFIX + "verifyUserCert() input is null.");
        }

        int caIndex = 0;
        X509Certificate userCert = new X509Certificate();

        try{
            userCert.parse(new ByteArrayInputStream(bUserCert));
        }
        catch(Exception e){
            e.printStackTrace();
            throw new Exception(LOG_PREFIX + "verifyUserCert() Certificate decode() exception:"+e.toString());
        }

        String tmpSerial   = null;

        String subjectDN;

        String issuerDN;

        byte [] bTBS   = userCert.getTBSCertificate();
        byte [] bSig   = userCert.getSignature();
        String  sigAlg = userCert.getSigAlgName();

        // Get Certificate serial
        tmpSerial = (new ByteArray(userCert.getSerialNumber().toByteArray())).bin2str().toString().toUpperCase();

        subjectDN = userCert.getSubjectX500Principal().getName();

        issuerDN  = userCert.getIssuerX500Principal().getName();

        // Both sides use getName() text, so a match needs the same DN formatting apart from letter
        // case.
        caIndex   = findCaIndex(issuerDN);
        if(caIndex < 0){
            throw new Exception(LOG_PREFIX + "verifyUserCert() not found in caInfos. SUBJECT_DN="+subjectDN+",ISSUER_DN="+issuerDN);
        }

        // Only known prefixes are mapped; any other algorithm name is passed on unchanged
        String lowerSigAlg = sigAlg.toLowerCase();
        // For example, "SHA256withRSA" lowercases to "sha256withrsa" and becomes "SHA256WithRSA",
        // and "sha1WithRSAEncryption" becomes "SHA1WithRSA".
        if(lowerSigAlg.startsWith("sha256") == true){
            sigAlg = "SHA256WithRSA";
        }
        else if(lowerSigAlg.startsWith("sha1") == true){
            sigAlg = "SHA1WithRSA";
        }

        // Uses only the public key of the CA matched by issuer DN.
        if(verifySignature(sigAlg, caInfos[caIndex].publicKey, bTBS, bSig) == false){
            throw new Exception(LOG_PREFIX + "verifyWithPubKey() return false. subjectDN="+subjectDN+",SN="+tmpSerial);
        }

        result = LOG_PREFIX + "verifyWithPubKey() OK. subjectDN=["+subjectDN+"],SN="+tmpSerial+" BY CA_DN=["+caInfos[caIndex].subjectDN+"]";
    }

    /**
     * Decodes every string before loading anything, so one bad entry aborts the call and leaves
     * the current CA set unchanged.
     */
    public void setCaInfosByB64(String[] strCaCerts)
            throws Exception
    {
        // Process CA DER data input parameter
        if(strCaCerts == null){
            throw new Exception(LOG_PREFIX + "SetCAInfosByB64() input is null.");
        }
        int totalTrustCAs = strCaCerts.length;
        // An empty array is rejected here, so this path never publishes an empty CA set.
        if(totalTrustCAs < 1){
            throw new Exception(LOG_PREFIX + "SetCAInfosByB64() input length is 0.");
        }

        byte [][] bCaCerts  = new byte[totalTrustCAs][];

        for(int i=0; i<totalTrustCAs; i++){
            try{
                bCaCerts[i] = HSJUtil.decodeB64(strCaCerts[i]);
            }
            catch(Exception e){
                throw new Exception(LOG_PREFIX + "SetCAInfosByPath() idx="+i+" decodeB64 error. B64_DATA="+strCaCerts[i]);
            }
        }

        // Set DER ca certs
        setCaInfosByDer(bCaCerts);
    }

    /**
     * Builds a local array, fills it from each DER certificate, and assigns the static field only
     * after every entry has parsed. A null entry or a parse error at any index therefore throws
     * and keeps the previously loaded set.
     */
    public void setCaInfosByDer(byte[][] bCaCerts)
            throws Exception
    {
        // Process CA DER data input parameter
        int totalTrustCAs = 0;
        if(bCaCerts == null){
            throw new Exception(LOG_PREFIX + "SetCAInfosByDer() input is null.");
        }
        totalTrustCAs = bCaCerts.length;
        if(totalTrustCAs < 1){
            throw new Exception(LOG_PREFIX + "SetCAInfosByDer() input length is 0.");
        }

        // Create CA Info object (published to the global list once all certificates are parsed)
        CaInfo[] caInfos = new CaInfo[totalTrustCAs];

        // initialize CA Info object
        for(int i=0; i<totalTrustCAs; i++){
            caInfos[i] = new CaInfo();
        }

        X509Certificate caCert = null;

        // Parse DER encoded CA certificates and set to CA Info object
        for(int i=0; i<totalTrustCAs; i++){
            if(bCaCerts[i] == null){
                throw new Exception(LOG_PREFIX + "SetCAInfosByDer() idx="+i+" is null");
            }

            caCert = new X509Certificate();
            try{
                caCert.parse(new ByteArrayInputStream(bCaCerts[i]));
            }
            catch(Exception e){
                e.printStackTrace();
                throw new Exception(LOG_PREFIX + "SetCAInfosByDer() idx="+i+" decode() exception:"+e.toString());
            }

            try{
                caInfos[i].publicKey = caCert.getPublicKey();

                caInfos[i].subjectDN = caCert.getSubjectX500Principal().getName();

                caInfos[i].serial    = (new ByteArray(caCert.getSerialNumber().toByteArray())).bin2str().toString().toUpperCase();

                // Expiry is stored as an 8-digit year-month-day string for the printout only; it
                // is not checked during verification.
                caInfos[i].notAfter  = DateFormatUtils.format(caCert.getNotAfter(), "yyyyMMdd");
            }
            catch(Exception e){
                e.printStackTrace();
                throw new Exception(LOG_PREFIX + "SetCAInfosByDer() idx="+i+" parsing() exception:"+e.toString());
            }
        } // Parse DER encoded CA certificates and set to CA Info object

        // A single reference assignment, so a reader sees either the old array or the complete new
        // one.
        CaCertVerifier.caInfos = caInfos;

        System.out.println("\n****************** CA CERTS INFO START ("+totalTrustCAs+") ******************\n");
        for(int i=0; i<totalTrustCAs; i++){
            System.out.println(" [ " + i + " ] SERIAL=" + caInfos[i].serial);
            System.out.println(" [ " + i + " ] SUBJECT=" + caInfos[i].subjectDN);
            System.out.println(" [ " + i + " ] NOT_AFTER=" + caInfos[i].notAfter);
            System.out.println(" ");
        }
        System.out.println("****************** CA CERTS INFO END   ("+totalTrustCAs+") ******************");
    }

    /**
     * Reads each path fully into memory before loading anything; the first unreadable path aborts
     * with its index and path.
     */
    public void setCaInfosByPath(String[] strCaCerts)
            throws Exception
    {
        // Process CA DER data input parameter
        if(strCaCerts == null){
            throw new Exception(LOG_PREFIX + "SetCAInfosByPath() input is null.");
        }
        int totalTrustCAs = strCaCerts.length;
        if(totalTrustCAs < 1){
            throw new Exception(LOG_PREFIX + "SetCAInfosByPath() input length is 0.");
        }

        byte [][] bCaCerts  = new byte[totalTrustCAs][];

        for(int i=0; i<totalTrustCAs; i++){
            try{
                bCaCerts[i] = HSJUtil.readFile(strCaCerts[i]);
            }
            catch(Exception e){
                throw new Exception(LOG_PREFIX + "SetCAInfosByPath() idx="+i+" readFile error. PATH="+strCaCerts[i]);
            }
        }

        // Set DER ca certs
        setCaInfosByDer(bCaCerts);
    }

    /**
     * Reads the whole file as DER bytes and delegates to verifyUserCert2; a read failure is
     * rethrown with the path.
     */
    public void verifyUserCertByPath2(String strFilePathUserCert)
            throws Exception
    {
        if(strFilePathUserCert == null){
            throw new Exception(LOG_PREFIX + "verifyUserCertByPath() input is null.");
        }

        byte [] bUserCert = null;

        try{
            bUserCert = HSJUtil.readFile(strFilePathUserCert);
        }
        catch(Exception e){
            throw new Exception(LOG_PREFIX + "verifyUserCertByPath() read file error. Path="+strFilePathUserCert+". Exception="+e.toString());
        }

        verifyUserCert2(bUserCert);
    }
}
