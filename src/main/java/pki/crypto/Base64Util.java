/*
 * Static helpers that turn bytes into text through ByteArray.bin2str and decode text back through
 * the PKI toolkit.
 */
package pki.crypto;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.pki.exception.ArrayUtils;
import com.normerio.hsjpki.toolkit.HSJUtil;

public class Base64Util {

	public static String encodeBase64(byte[] data){
		String ret = new ByteArray(data).bin2str().toString();
		return ret;
	}

	/**
	 * Prints a stack trace and returns null when HSJUtil.isBase64 rejects the input or decoding
	 * throws.
	 */
	public static byte[] decodeBase64(String data){
		byte[] content = data.getBytes();
		try {
			if (HSJUtil.isBase64(content))
				return ArrayUtils.decodeBase64(content);
			else
				throw new Exception();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns an empty string when ArrayUtils.decode gives null; otherwise decode runs a second
	 * time to build the result.
	 */
	public static String decodeToString(byte[] data){
		if(ArrayUtils.decode(data) ==null)
			return "";
		else
			return new String(ArrayUtils.decode(data));
	}
}
