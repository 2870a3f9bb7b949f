/*
 * Encrypts and decrypts strings with SEED in CBC mode with PKCS5 padding, using either a
 * per-session key or a key and IV from the caller. initialize must run first: it decodes the
 * server certificate text, draws a 16-byte key and a 16-byte IV, and stores both encrypted under
 * the certificate's public key. encrypt and encryptWrapped wrap each ciphertext in a CID-tagged
 * message, adding the encrypted key only to the first message after initialize. decrypt uses the
 * same stored key and IV and fails until that first message has set a client id. simpleEncrypt and
 * simpleDecrypt never read or change the session fields.
 */
package com.normerio.hsjpki.process;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.common.util.Initializer;
import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.pki.x509.X509Certificate;
import com.normerio.hsjpki.toolkit.HSJUtil;
import pki.crypto.Base64Util;

/*
 * SEED/CBC session cipher. The session key and IV are generated locally and
 * handed to the server encrypted with the RSA public key of its certificate.
 */
public class SeedSession {
  /**
   * Created on the first getInstance call and returned on every later one, so all callers share
   * one session key, IV and client id.
   */
  protected static SeedSession instance = null;
  private PublicKey2 certificate = null;
  /**
   * Sixteen random bytes set by initialize; while null, encryptBytes and decryptBytes throw before
   * touching the cipher.
   */
  private byte[] sessionKey = null;
  private byte[] sessionIv = null;
  private final int clientRandomLength = 15;
  /**
   * Null means no message has been encrypted since the last initialize, so the next encryptWrapped
   * creates an id and sends the key.
   */
  private String clientRandomId = null;
  /**
   * Text form of the RSA-encrypted 32 bytes of key and IV, sent only in the first message of a
   * session.
   */
  private String encryptedSessionKey = null;
  /**
   * Used by strToBin and by encrypt and decrypt; initialize switches it to UTF-8 or EUC-KR.
   */
  private String charset = "UTF-8";
  private boolean debug = false;

  private UtilCipher cipher = null;

  /**
   * Protected, so code outside the package or subclasses gets the object through getInstance; each
   * construction calls Initializer.initialize before any cipher use.
   */
  protected SeedSession() {
    this.cipher = new UtilCipher();
    Initializer.initialize();
  }

  public static SeedSession getInstance() {
    return instance != null ? instance : (
      instance = new SeedSession());
  }

  /**
   * Only the toString text of a failure is kept in the new exception, not its cause or stack.
   */
  private byte[] generateRandom(int length) throws Exception {
    try {
      return HSJUtil.getRandom(length);
    } catch (Exception ex) {
      throw new Exception("generateRandom exception:" + ex.toString());
    }
  }

  /**
   * Checks key, then IV, then input, and sets the cipher info on every call so it always uses the
   * current session key; each failure, the null checks included, comes out prefixed with "decipher
   * Exception:".
   */
  private byte[] decryptBytes(byte[] encBytes) throws Exception {
    try {
      byte[] dstData = null;
      if (this.sessionKey == null) throw new Exception("session key is null"); 
      if (this.sessionIv == null) throw new Exception("session iv is null");
      if (encBytes == null) throw new Exception("input data is null"); 
      this.cipher.setInfo("SEED", "CBC", "PKCS5Padding",
          this.sessionKey, this.sessionIv);
      dstData = this.cipher.decryptByte2Byte(encBytes);
      if (this.debug) {
        System.out.println("DECIPHER::CID(STR):[" + this.clientRandomId + "]");
        System.out.println("DECIPHER::KEY:[" + 
            Base64Util.encodeBase64(this.sessionKey) + "]");
        System.out.println("DECIPHER::IV:[" + 
            Base64Util.encodeBase64(this.sessionIv) + "]");
        System.out.println("DECIPHER::IN:[" + 
            Base64Util.encodeBase64(encBytes) + "]");
        System.out.println("DECIPHER::IN(STR):[" + 
            new String(dstData) + "]");
      } 
      return dstData;
    } catch (Exception ex) {
      throw new Exception("decipher Exception:" + ex.toString());
    } 
  }

  /**
   * Encodes with the session charset before ByteArray.str2bin, so the result depends on the
   * charset chosen in initialize.
   */
  private byte[] strToBin(String str) throws Exception {
    if (str == null) throw new Exception("input string is null"); 
    byte[] abStr = str.getBytes(this.charset);
    abStr = new ByteArray(abStr).str2bin()
      .getBuffer();
    return abStr;
  }

  /**
   * Mirror of decryptBytes: same checks and same per-call cipher setup, with failures prefixed by
   * "encipher Exception:".
   */
  private byte[] encryptBytes(byte[] plainText) throws Exception {
    try {
      byte[] encData = null;
      if (this.sessionKey == null) throw new Exception("session key is null"); 
      if (this.sessionIv == null) throw new Exception("session iv is null");
      if (plainText == null) throw new Exception("input data is null"); 
      this.cipher.setInfo("SEED", "CBC", "PKCS5Padding",
          this.sessionKey, this.sessionIv);
      encData = this.cipher.encryptByte2Byte(plainText);
      if (this.debug) {
        System.out.println("ENCIPHER::CID(STR):[" + this.clientRandomId + "]");
        System.out.println("ENCIPHER::KEY:[" + 
            Base64Util.encodeBase64(this.sessionKey) + "]");
        System.out.println("ENCIPHER::IV:[" + 
            Base64Util.encodeBase64(this.sessionIv) + "]");
        System.out.println("ENCIPHER::IN(STR):[" + 
            new String(plainText) + "]");
        System.out.println("ENCIPHER::OUT:[" + 
            Base64Util.encodeBase64(encData) + "]");
      } 
      return encData;
    } catch (Exception ex) {
      throw new Exception("encipher Exception:" + ex.toString());
    } 
  }

  /**
   * The bytes from ByteArray.bin2str become a String with the platform default charset, not the
   * session charset.
   */
  private String binToStr(byte[] byteInfo) throws Exception {
    if (byteInfo == null) throw new Exception("input byte[] is null"); 
    ByteArray abBin = new ByteArray(byteInfo);
    abBin = abBin.bin2str();
    byteInfo = abBin.getBuffer();
    String strInfo = new String(byteInfo);
    return strInfo;
  }

  /**
   * Returns true at the first char in the Hangul Syllables, Compatibility Jamo or Jamo blocks; an
   * empty string gives false.
   */
  private boolean hasHangul(String value) {
    for (int i = 0; i < value.length(); i++) {
      Character.UnicodeBlock unicodeBlock = 
        Character.UnicodeBlock.of(value.charAt(i));
      if (Character.UnicodeBlock.HANGUL_SYLLABLES.equals(unicodeBlock) || 
        Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(unicodeBlock) || 
        Character.UnicodeBlock.HANGUL_JAMO.equals(unicodeBlock)) return true; 
    } 
    return false;
  }

  /**
   * Tests each byte on its own, widened to a char, against the same three blocks as hasHangul.
   */
  private boolean hasHangulBytes(byte[] value) {
    for (int i = 0; i < value.length; i++) {
      Character.UnicodeBlock unicodeBlock = 
        Character.UnicodeBlock.of((char)value[i]);
      if (Character.UnicodeBlock.HANGUL_SYLLABLES.equals(unicodeBlock) || 
        Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(unicodeBlock) || 
        Character.UnicodeBlock.HANGUL_JAMO.equals(unicodeBlock)) return true; 
    } 
    return false;
  }

  /**
   * Decrypts with the session charset for the resulting text.
   */
  public String decrypt(String encStr) { return 
      decryptWithCharset(encStr, this.charset); }

  /**
   * The result is the ciphertext text after a CID header; checked exceptions escape through
   * sneakyThrow although the method declares none.
   */
  public String encryptWrapped(String plainStr, String encoding)
  {
    try {
      if (plainStr == null) throw new Exception("input String is null."); 
      boolean needKeyData = false;
      // the first message of a session also carries the encrypted session key
      if (this.clientRandomId == null) {
        // Fifteen random bytes turned into text become the id for the rest of the session.
        this.clientRandomId = 
          binToStr(generateRandom(15));
        needKeyData = true;
      }
      StringBuffer result = new StringBuffer();
      try {
        byte[] byteResult = encryptBytes(plainStr
            .getBytes(encoding));
        String strResult = binToStr(byteResult);
        // First message: "CID:<id>#KEY:<encrypted key>#DATA:<cipher text>"; later ones omit the
        // KEY part.
        if (needKeyData) {
          result.append("CID:");
          result.append(this.clientRandomId);
          result.append("#");
          result.append("KEY:");
          result.append(this.encryptedSessionKey);
          result.append("#");
          result.append("DATA:");
        } else {
          result.append("CID:");
          result.append(this.clientRandomId);
          result.append("#");
          result.append("DATA:");
        } 
        result.append(strResult);
        return result.toString();
      } catch (Exception e) {
        // Clears only an id made by this call, so after a failed first message the next attempt
        // creates a new id and sends the key again.
        if (needKeyData) this.clientRandomId = null;
        throw new Exception(e.toString());
      }
    } catch (Exception ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Key and IV must be 16 chars each; getBytes uses the platform default charset, so the 16 chars
   * give 16 bytes only when each char encodes to one byte. A null argument fails with a
   * NullPointerException, which is wrapped like the other failures.
   */
  public String simpleEncrypt(String plainStr, String userKey, String userIv, String encoding)
  throws Exception
  {
    try {
      if (userKey.length() != 16) {
        throw new Exception("key length is not 16.");
      }
      if (userIv.length() != 16) {
        throw new Exception("iv length is not 16.");
      }
      if (plainStr.length() < 1) throw new Exception("input data length is 0.");
      // A local cipher, so the session cipher and its key stay untouched.
      UtilCipher cipher = new UtilCipher();
      cipher.setInfo("SEED", "CBC", "PKCS5Padding", 
        userKey.getBytes(), userIv.getBytes());

      byte[] byteResult = cipher.encryptByte2Byte(plainStr.getBytes(encoding));
      if (this.debug) {
        System.out.println("ENCIPHER::KEY:[" + Base64Util.encodeBase64(userKey.getBytes()) + "]");
        System.out.println("ENCIPHER::IV:[" + 
          Base64Util.encodeBase64(userIv.getBytes()) + "]");
        System.out.println("ENCIPHER::IN(STR):[" + plainStr + "]");
        System.out.println("ENCIPHER::OUT:[" + Base64Util.encodeBase64(byteResult) + "]");
      }
      return binToStr(byteResult);
    }
    catch (Exception ex) {
      throw new Exception("simpleEncrypt Exception:" + ex.toString());
    }
  }

  /**
   * Any failure, null input included, is rethrown as a plain Exception carrying only the
   * original's text.
   */
  public void initialize(String pubKeyStr, boolean useUtf8) throws Exception
  {
    try
    {
      // Cleared first, so the next encrypt starts a new exchange that carries the new key.
      this.clientRandomId = null;

      if (pubKeyStr.length() == 0) throw new Exception("input certificate is empty");
      byte[] byteCert = strToBin(pubKeyStr);
      // Decoded certificates under 1000 bytes are rejected before the charset or keys change.
      if (byteCert.length < 1000)
        throw new Exception("Cetificate is abnormal. Decoding size is " + byteCert.length + " bytes.");
      this.charset = (useUtf8) ? "UTF-8" : "EUC-KR";  
      byte[] random1 = generateRandom(16); byte[] random2 = 
        generateRandom(16);
      this.sessionKey = random1;
      this.sessionIv  = random2;

      // key followed by IV, encrypted together with the certificate's RSA key
      byte[] sessionData = new byte[32];

      // Bytes 0 to 15 hold the key and bytes 16 to 31 the IV, the order the receiver must split
      // them in.
      System.arraycopy(this.sessionKey, 0, sessionData, 0, 16);
      System.arraycopy(this.sessionIv, 0, sessionData, 16, 16);
      this.certificate = new X509Certificate(byteCert).getPublicKey();

      Cipher2 rsaCipher = 
        Cipher2.getInstance("RSA/2/PKCS1Padding", "hsjpki");
      rsaCipher.init(1, this.certificate);
      byte[] encData = rsaCipher.doFinal(sessionData);
      // Stored as text so encryptWrapped can append it directly after "KEY:".
      this.encryptedSessionKey = binToStr(encData);
    }
    catch (Exception ex) { throw new Exception(ex.toString()); }
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public String encrypt(String plainStr) { return 
        encryptWrapped(plainStr, this.charset); }

  /**
   * Needs a client id, so at least one encrypt must follow initialize; the id itself plays no part
   * in decryption. The input is turned into bytes with the session charset, while the output is
   * decoded with the given encoding.
   */
  public String decryptWithCharset(String encStr, String encoding)
  {
    try {
      if (encStr == null) throw new Exception("input String is null."); 
      if (this.clientRandomId == null) throw new Exception("Empty ClientRandomID"); 
      try {
        byte[] encBytes = strToBin(encStr);
        if (encBytes == null) throw new Exception("input String is abnormal. str2bin return null."); 
        byte[] plainBytes = decryptBytes(encBytes);
        return new String(plainBytes, encoding);
      }
      catch (Exception e) {
        throw new Exception(e.toString());
      }
    } catch (Exception ex) {
      throw sneakyThrow(ex);
    }
  }

  /**
   * Checks run in order: key and IV of 16 chars, non-empty input, even input length, then a byte
   * length that is a multiple of the 16-byte SEED block. A 31-char input, for example, stops at
   * the even-length check.
   */
  public String simpleDecrypt(String encStr, String userKey, String userIv, String encoding) throws Exception
  {
    try
    {
      if (userKey.length() != 16) {
        throw new Exception("key length is not 16.");
      }
      if (userIv.length() != 16) {
        throw new Exception("iv length is not 16.");
      }
      if (encStr.length() < 1) {
        throw new Exception("input data length is 0.");
      }
      if (encStr.length() % 2 != 0) {
        throw new Exception("input data is not hex string(mod 2 is not 0).");
      }
      byte[] encBytes = strToBin(encStr);
      if (encBytes == null) {
        throw new Exception("input data is not hex string(converting data is null).");
      }
      if (encBytes.length % 16 != 0) {
        throw new Exception("input data is not enc data(mod 16 is not 0).");
      }

      UtilCipher cipher = new UtilCipher();
      cipher.setInfo("SEED", "CBC", "PKCS5Padding", 
        userKey.getBytes(), userIv.getBytes());

      byte[] byteResult = cipher.decryptByte2Byte(encBytes);

      // Decoded before the debug output, so the log shows the plaintext in the given encoding.
      String decData = new String(byteResult, encoding);

      if (this.debug) {
        System.out.println("DECIPHER::KEY:[" + Base64Util.encodeBase64(userKey.getBytes()) + "]");
        System.out.println("DECIPHER::IV:[" + 
          Base64Util.encodeBase64(userIv.getBytes()) + "]");
        System.out.println("DECIPHER::IN(STR):[" + encStr + "]");
        System.out.println("DECIPHER::OUT:[" + decData + "]");
      }

      return decData;
    }
    catch (Exception ex) {
      throw new Exception("decipher Exception:" + ex.toString());
    }
  }

  // rethrows a checked exception from a method that declares none
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The cast to T is unchecked and erased, so the Throwable leaves unchanged; the
    // RuntimeException return type lets callers write "throw sneakyThrow(ex)" so the compiler sees
    // a throw.
    throw (T) thrown;
  }
}
