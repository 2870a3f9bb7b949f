/*
 * Static helpers that hex-encode bytes through HexBytes, register the crypto provider in "mobile"
 * mode, and check a short code against a value derived from the SHA-1 digest of an id.
 */
package app.activation.ui;

import com.normerio.hsjpki.toolkit.HSJProvider;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Encoding related utilities
 *
 */
public class ActivationUtil
{
    public static String toHex( byte[] bytes )
    {
        return new HexBytes( bytes ).toHex().toString();
    }

    public static void installProvider()
    {
        HSJProvider.installProvider( "mobile" );
    }
    
    public static boolean verifyCode(String  id, String code)
    {
    	if (code == null || code.length() < 1)
			return false;
    	if (id == null || id.length() < 1)
			return false;
    	// Lowercasing the id first means ids that differ only in letter case expect the same code.
    	String  sessionKey = "" + id;
		sessionKey = sessionKey.toLowerCase();
		MessageDigest md = null;
		byte[] hashBytes = null;
		String hmacString = null;
		byte[] sessBytes = null;
		HexBytes hexBytes = null;
		try {
			md = MessageDigest.getInstance("SHA1");
			md.update(sessionKey.getBytes());
			hashBytes = md.digest();
			hexBytes = new HexBytes(hashBytes);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		}
		// Pick ten digest bytes in a fixed order
		sessBytes = new byte[10];
		// Slots fill in ascending i, not in the order of the tests below. So k takes digest bytes
		// 1, 2, 3, 6, 7, 9, 9, 10, 14, 15, and index 9 passes two tests and fills two slots.
		for (int i = 0, k = 0; i < 20; i++) {
			if (i == 6) {
				sessBytes[k] += hashBytes[i];
				k++;
			}
			if (i == 9) {
				sessBytes[k] += hashBytes[i];
				k++;
			}
			if (i == 10) {
				sessBytes[k] += hashBytes[i];
				k++;
			}
			if (i == 2) {
				sessBytes[k] += hashBytes[i];
				k++;
			}
			if (i == 1) {
				sessBytes[k] += hashBytes[i];
				k++;
			}
			if (i == 15) {
				sessBytes[k] += hashBytes[i];
				k++;
			}
			if (i == 3) {
				sessBytes[k] += hashBytes[i];
				k++;
			}
			if (i == 7) {
				sessBytes[k] += hashBytes[i];
				k++;
			}
			if (i == 9) {
				sessBytes[k] += hashBytes[i];
				k++;
			}
			if (i == 14) {
				sessBytes[k] += hashBytes[i];
				k++;
			}
		}
		
		try {
			hmacString = ActivationUtil.toHex(sessBytes);
			hmacString = hmacString.toUpperCase();
		} catch(Exception e) {
			e.printStackTrace();
		}
		// The code must be a suffix of the 20 uppercase hex characters, so a four-character code
		// checks only digest bytes 14 and 15.
		if (hmacString.endsWith(code))
			return true;
		else
			return false;
    }

}
