/*
 * Encrypts and decrypts byte arrays with SEED in CBC mode with PKCS5 padding, through one
 * UtilCipher that is reconfigured with the given key and IV on every call.
 */
package pki.crypto;

import com.normerio.hsjpki.process.UtilCert;
import com.normerio.hsjpki.process.UtilCipher;
import com.normerio.hsjpki.process.UtilKey;

public class SeedCipher {

    /**
     * Shared by both methods; each call runs setInfo with its own key and IV before use.
     */
    UtilCipher mCipher = new UtilCipher();

    public SeedCipher(){
        new UtilKey();
        new UtilCert();
    }

    /**
     * Every failure becomes a CryptoException whose message starts with decipherEx. Code 1005 is
     * passed but not stored, so only that message prefix tells decrypt failures from encrypt ones.
     */
    public byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws CryptoException{
        byte[] ret = null;
        try{
            // cipher = seed, mode=cbc, padding=pkcs5padding
            mCipher.setInfo("SEED", "CBC", "PKCS5Padding", key, iv);
            ret = mCipher.decryptByte2Byte(data);
        }catch(CryptoException cryptoEx){
            throw new CryptoException(1005, "decipherEx CryptoException:" +  cryptoEx.toString());
        }catch(Exception ex){
            throw new CryptoException(1005, "decipherEx Exception:" + ex.toString());
        }

        return ret;
    }

    /**
     * Works like decrypt, but failures carry encipherEx messages and pass code 1004.
     */
    public byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws CryptoException{
        byte[] ret = null;
        try{
            // cipher = seed, mode=cbc, padding=pkcs5padding
            mCipher.setInfo("SEED", "CBC", "PKCS5Padding", key, iv);
            ret = mCipher.encryptByte2Byte(data);
        }catch(CryptoException cryptoEx){
            throw new CryptoException(1004, "encipherEx CryptoException:" +  cryptoEx.toString());
        }catch(Exception ex){
            throw new CryptoException(1004, "encipherEx Exception:" + ex.toString());
        }

        return ret;
    }
}
