/*
 * Computes digests with the platform MessageDigest, as raw bytes or as lowercase hex of the
 * input's UTF-8 bytes. The SHA-1 and SHA-256 helpers go through the hex path.
 */
package com.teltevio.talsalin.libstonepass_sdk.crypto;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {

  public static String sha1Hex(String input) {
    return digestHex(input, "SHA-1");
  }

  public static String digestHex(String input, String algoritagm) {
    try {
      MessageDigest md = MessageDigest.getInstance(algoritagm);
      byte[] output = md.digest(input.getBytes("UTF-8"));

      StringBuffer hexString = new StringBuffer();
      for (int iIndex = 0; iIndex < output.length; iIndex++) {
        // Masking with 0xFF stops negative bytes from sign-extending. A single digit gets a
        // leading zero, so 0x0A becomes "0a" and every byte gives two characters.
        String sHexDigit = Integer.toHexString(0x00FF & output[iIndex]);
        if (sHexDigit.length() == 1) {
          hexString.append('0');
        }

        hexString.append(sHexDigit);
      }

      return hexString.toString();
    } catch (Exception e) {
      throw new RuntimeException(e);
    }
  }

  public static byte[] digest3(byte[] input, String p) throws NoSuchAlgorithmException {
    return MessageDigest.getInstance(p).digest(input);
  }

  public static String sha256Hex(String input) {
    return digestHex(input, "SHA-256");
  }
}
