/*
 * Checked exception carrying only a message; the int code passed to the second constructor is not
 * stored.
 */
package pki.crypto;

public class CryptoException extends Exception {
    public CryptoException(String message){
        super(message);
    }

    public CryptoException(int code, String message){
        super(message);
    }
}
