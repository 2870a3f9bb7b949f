/*
 * Loads a DER-encoded CRL from a file into an X509CRL and answers three questions against it:
 * whether its signature verifies with a given CA key, whether a certificate is revoked, and
 * whether the current time lies within thisUpdate and nextUpdate. loadCrl must succeed first,
 * since the other methods all use the crl field, which stays null until then.
 */
package com.normerio.hsjpki.process;

import com.normerio.hsjpki.common.util.DateFormatUtils;
import com.normerio.hsjpki.common.util.NumberConverter;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.certificate.Certificate2;
import com.normerio.hsjpki.pki.x509.X509CRL;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class CrlLoader {

    /**
     * Replaced only when a load parses successfully; a failed load keeps the previous CRL.
     */
    private X509CRL crl;

    private NumberConverter formatter = new NumberConverter();

    /**
     * Year-to-second digit strings compare as numbers in the same order as the times they
     * represent.
     */
    private String dateFormat = "yyyyMMddHHmmss";

    public boolean isCurrentTimeValid(){

        String currentTime = DateFormatUtils.now();

        String thisUpdate = DateFormatUtils.format(crl.getThisUpdate(), dateFormat);
        String nextUpdate = DateFormatUtils.format(crl.getNextUpdate(), dateFormat);

        // Both bounds are inclusive, so the exact thisUpdate or nextUpdate instant counts as
        // valid.
        if (formatter.toNumber(currentTime) >= formatter.toNumber(thisUpdate) &&
                formatter.toNumber(currentTime) <= formatter.toNumber(nextUpdate)) {
            return true;
        } else {
            return false;
        }
    }


    public boolean isRevoked(Certificate2 cert){
        return crl.isRevoked(cert);
    }

    /**
     * Returns false rather than throwing for any failure, whether a bad signature, a wrong key or
     * a malformed CRL, after printing the trace.
     */
    public boolean verifyWithKey(PublicKey2 caPubKey){

        try{
            crl.verify(caPubKey);
            return true;
        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads the file in 10 KB chunks into memory and parses the collected bytes. An open, read or
     * parse failure returns false, while an IOException can still escape from closing the streams.
     */
    public boolean loadCrl(String crlPath) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        int readCnt    = 0;
        int bufferSize = 10 * 1024;
        byte[] readBuf      = new byte[bufferSize];

        InputStream inputStream = null;

        try{
            inputStream = new FileInputStream(crlPath);
            for(;;){
                readCnt = inputStream.read(readBuf);
                if(readCnt == -1){
                    // now we finished reading the InputStream.
                    byteArrayOutputStream.toByteArray();
                    break;
                }
                byteArrayOutputStream.write(readBuf, 0, readCnt);
            }

            crl = new X509CRL(byteArrayOutputStream.toByteArray());

        }
        catch(Exception e){
            e.printStackTrace();
            return false;
        }
        finally{
            if(inputStream != null) inputStream.close();
            byteArrayOutputStream.close();
        }

        return true;
    }

    public X509CRL getCrl() {
        return crl;
    }

}
