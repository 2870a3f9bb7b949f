/*
 * Sets up a symmetric session key with a server and uses it to encrypt and decrypt strings. init
 * decodes a hex certificate and builds a client id. Unless preset keys are in use, it then makes
 * random key and IV bytes, wraps them with the certificate's RSA public key and posts them with
 * the id through registKey. encrypt checks the key's age, re-registers the same wrapped key when
 * it has expired, and returns "CID:<id>#DATA:<ciphertext text>". The session state (sessionKey,
 * sessionIv, cid, encryptedSymKey, keyRegistTime, cipherMode) is shared by every method, while
 * simpleEncrypt and simpleDecrypt use only caller-supplied keys.
 */
package com.normerio.hsjpki.process;

import codec.bytes.encoding.text.ByteEncoder;
import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.common.util.ModuleInitializer;
import com.normerio.hsjpki.crypto.Cipher2;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.provider.cipher.AES;
import com.normerio.hsjpki.pki.x509.X509Certificate;
import com.normerio.hsjpki.toolkit.HSJUtil;
import com.normerio.network.HttpSocketClient;
import com.normerio.network.HttpUrlClient;
import lombok.SneakyThrows;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class E2EClientCrypto {

	/**
	 * Cached instance handed out by getInstance; main and subclasses can still build separate
	 * instances through the protected constructor.
	 */
	protected static E2EClientCrypto instance;
	/**
	 * Null until init generates them or initWithPresetKeys parses them; encipherSessionData and
	 * decipherSessionData throw while either is null.
	 */
	private byte[] sessionIv;
	private byte[] sessionKey;
	private final String logTag = "E2EClientCrypto ";
	private final String cidPrefix = "an12";
	/**
	 * When true, registKey, checkKeyOnServer, isKeyFresh, updateKeyTime and ensureKeyRegistered
	 * all return at once without network traffic.
	 */
	private boolean presetKeys = false;
	/**
	 * cipherMode is compared only with modeAes, so the default value 1 and any other value select
	 * SEED.
	 */
	private int modeSeed = 1;
	private int modeAes = 2;
	private int cipherMode = 1;
	AES aesCipher;
	private PublicKey2 serverPublicKey = null;
	/**
	 * Number of random bytes used to build the id; the text form appended after cidPrefix is what
	 * gets sent.
	 */
	private final int cidLength = 13;
	private String cid = null;
	/**
	 * Text form of the RSA-wrapped key and IV block, resent unchanged on every registration.
	 */
	private String encryptedSymKey = null;
	private String charset = "UTF-8";
	/**
	 * Minutes since the epoch at the last successful registration or encryption; 0 means the key
	 * has never been registered.
	 */
	private long keyRegistTime = 0;
	private boolean debugEnabled = false;
	private UtilCipher seedCipher;

	/**
	 * Extra registration fields stored under the keys "0", "1", ..., with paramCount as the next
	 * free index, so insertion order is kept.
	 */
	private Map params = null;
	private int paramCount = 0;
	private String path = "";
	private String host = "";
	private String serverIp = "";
	private int serverPort = 80;
	/**
	 * Overwritten by init's in_timeout argument and compared against elapsed minutes in
	 * isKeyFresh.
	 */
	private int keyTtlMinutes = 20;
	/**
	 * Read only by registKeyOverHttp, which multiplies it by 1000 before passing it to the socket
	 * client.
	 */
	private int socketTimeoutSeconds = 8;
	private boolean useSsl = false;

	/**
	 * The cipher helpers are built once per instance and reinitialised before each use, and
	 * ModuleInitializer runs before any crypto call.
	 */
	protected E2EClientCrypto() {
		this.aesCipher = new AES();
		this.seedCipher = new UtilCipher();
		ModuleInitializer.initialize();
	}

	/**
	 * Builds the instance on the first call and returns the same object afterwards.
	 */
	public static E2EClientCrypto getInstance() {
		if (instance != null) {
			return instance;
		}
		return instance = new E2EClientCrypto();
	}

	/**
	 * Sends "enc_param=<value>" as a raw HTTP/1.0 POST over a socket to a fixed JSP path on
	 * serverIp:serverPort. It returns the response with all whitespace removed, or null on a null
	 * response, a non-200 status or any exception.
	 */
	private String postEncParam(final String enc_param) {
		final int DEFAULT_TIMEOUT = 6000;
		final String CTYPE = "application/x-www-form-urlencoded";
		String requestHeader = "";
		String requestData = "";
		try {
			requestData = "enc_param=" + enc_param;
		} catch (Exception e) {
			e.printStackTrace();
			requestData = "";
		}
		StringBuffer sb = new StringBuffer();
		sb.append("POST /JavaScriptE2E1.0/module_e2e_process.jsp HTTP/1.0\r\n");
		sb.append("Host: " + this.host + "\r\n");
		sb.append("Content-Type: " + CTYPE + "\r\n");
		// Content-Length is the character count of requestData, and the body is sent with the
		// platform default encoding.
		sb.append("Content-Length: " + requestData.length() + "\r\n\r\n");
		requestHeader = sb.toString();
		HttpSocketClient nhs = new HttpSocketClient();
		byte[] d = "".getBytes();
		byte[] resData = null;
		try {
			nhs.setTimeout(DEFAULT_TIMEOUT);
			nhs.connect(this.serverIp, this.serverPort);
			resData = nhs.sendHttpRequest(requestHeader, requestData.getBytes());
			if (resData == null) {
				System.out.println(logTag + "sendServerTest error:HTTP Response error:recived null");
				return null;
			}
			String resNumber = new String(resData);
			resNumber = resNumber.replaceAll("(\r\n|\r|\n|\\p{Space})", "");
			// statusCode is read from the client after sendHttpRequest returns, so it reflects
			// this response.
			int httpStatus = nhs.statusCode;
			if (httpStatus != 200) {
				System.out.println(logTag + "sendServerTest error:HTTP Response error:" + httpStatus);
				return null;
			}
			return resNumber;
		} catch (Exception e) {
			System.out.println(
					logTag + "sendServerTest:" + this.serverIp + ":" + this.serverPort + "::HTTP EXCEPTION ; " +
							e.toString());
			return null;
		}
	}

	/**
	 * Demonstrates preset-key mode: init only checks the certificate, and isKeyFresh reports true,
	 * so encryptString and decrypt here make no registration requests.
	 */
	public static void main(String[] args) {
		try {
			String cert = "308205a930820491a00302010202033dcc71300d06092a864886f70d01010b05003057310b3009060355040613026b723110300e060355040a0c077965737369676e31153013060355040b0c0c416363726564697465644341311f301d06035504030c167965737369676e43412d5465737420436c6173732031301e170d3132313231323135303030305a170d3133303131333134353935395a306c310b3009060355040613026b723110300e060355040a0c077965737369676e31143012060355040b0c0b706572736f6e616c344942310c300a060355040b0c0349424b3127302506035504030c1eeb89b44d4d4628293030303330343932303132303533313130343231373230820122300d06092a864886f70d01010105000382010f003082010a02820101008dd469401cfd60dcaf1fd39b429cf638c7d69314c09a1b3ff140bb48a5658c38c88ceec5e276782c48429acdd4edf9215a957db35c0e6495ce7f752a8014e5195a4a882324fd483364867fa1922b603841a38533815fb8ca40211b210fb6d21d3d0209862af746b69d9efdb2e9c0721acff268c2f7dc279f94bdae7ddc73696cd06d150a9aa47156c5e9623b91e249d36e611ba66cdbc7040c3bb3d740df02cf2034aeb789aa4be6040f4a84e2ce2dd1217cdb2a9b4325e67d4b534444af0f262949bba9a91049487f8418c926c7b678634521874474eadf738bbb5500d58f659ea25bf6be83a3399a3cf43c54818fa8b09b458bfe41394ec96e4312d853333d0203010001a3820267308202633081930603551d2304818b30818880142062edd508105f7dd29409ca1eb751542646ac21a16da46b3069310b3009060355040613024b52310d300b060355040a0c044b495341312e302c060355040b0c254b6f7265612043657274696669636174696f6e20417574686f726974792043656e7472616c311b301906035504030c124b697361205465737420526f6f7443412035820106301d0603551d0e041604145c27f515a618aa0aaf2639d1d225c514d727fbf2300e0603551d0f0101ff0404030206c0307e0603551d200101ff04743072307006092a831a8c9a450101043063303006082b0601050507020230241e22c7740020c778c99dc11cb2940020c2dcd5d8c6a90020c778c99dc11cc785b2c8b2e4302f06082b060105050702011623687474703a2f2f736e6f6f70792e7965737369676e2e6f722e6b722f6370732e68746d30650603551d11045e305ca05a06092a831a8c9a440a0101a04d304b0c06eb89b44d4d463041303f060a2a831a8c9a440a0101013031300b0609608648016503040201a02204200dc45c29db67808e3aab2cf4acdbfe58b129974bc37352135779740a66b7f04730770603551d1f0470306e306ca06aa06886666c6461703a2f2f736e6f6f70792e7965737369676e2e6f722e6b723a363032302f6f753d6470313370363336302c6f753d4163637265646974656443412c6f3d7965737369676e2c633d6b723f63657274696669636174655265766f636174696f6e4c697374303c06082b060105050701010430302e302c06082b060105050730018620687474703a2f2f736e6f6f70792e7965737369676e2e6f722e6b723a34363132300d06092a864886f70d01010b050003820101008da7427cb08f0bda703ff43d16d40ab5acfee2307ae1c78fb3cd4c79a788c1a15652d27e113070b14add626b7f51cffc176f802a6837e7a4c2f1ae44a4206607bef029dd7e01fa359a18760edc5992af251645db92c6a612d6ec628410bf9a9beb064689b6c2bb9686895d82898582b370f068808af5f2043cca2b7e596bcb789b2caae89723e8c739671d6082876d8cd1abc6c3707d303e7a4d3285da6d7fb7c143ba82fbd059ba3faf994496ff420f360366b1bcbc7decc94643f00b0f881137bf0439b1e46cda6ad399d860eff2beae9959494dfd292a0e21ebd08d165126fa7834eb18fb5bc44a11e62c531f926075e63a80353292636033bd70f689ae95";
			String servIP = "192.168.0.85";
			int servPort = 8080;
			String servPath = "/ModuleE2E2.0" + "/extrus_e2e/key_regist.jsp";
			String host = "192.168.0.85";
			boolean useSSL = true;
			int timeout = 20;
			String key = "12345678901234567890123456789012";
			String iv = "abcdefabcdefabcdefabcdefabcdefab";

			E2EClientCrypto futil = new E2EClientCrypto();
			futil.initWithPresetKeys(cert, true, servIP, servPort, servPath, host, timeout, useSSL, key, iv);
			futil.setDebug(true);

			String strEnc;
			strEnc = futil.encryptString("abcdefg\uac00\ub098\ub2e4\ub77c\ub9c8\ubc14\uc0ac");
			System.out.println("strEnc:["+ strEnc + "]");

			String strDec = futil.decrypt("175d66c6ecec2f8ea39e408d33e074b6c91ad7d6c63c05b5c50b5acc2cd0d110");
			System.out.println("strDec:[" + strDec + "]");
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("Exception:" + e.toString());
		}

	}

	// Falls back to SecureRandom when the toolkit cannot supply random bytes.
	private byte[] generateRandomBytes(int length) {
		try {
			byte[] rand = HSJUtil.getRandom(length);
			if (rand == null) {
				rand = new byte[length];
				new SecureRandom().nextBytes(rand);
			}
			return rand;
		} catch (Exception exce) {
			byte[] rand = new byte[length];
			new SecureRandom().nextBytes(rand);
			return rand;
		}
	}

	/**
	 * Checks the key, IV and input, then decrypts with AES or with SEED-CBC and PKCS5 padding,
	 * depending on cipherMode. The cipher is reinitialised with the session key and IV on every
	 * call, so no chaining state carries over between messages. Every failure, including the null
	 * checks, is rethrown as "decipher Exception:" followed by the original text.
	 */
	private byte[] decipherSessionData(byte[] dataEnc) throws Exception {
		byte[] dataDec;
		try {
			if (this.sessionKey == null) {
				throw new Exception("session key is null");
			}
			if (this.sessionIv == null) {
				throw new Exception("session iv is null");
			}
			if (dataEnc == null) {
				throw new Exception("input data is null");
			}
			if (this.cipherMode == this.modeAes) {
				this.aesCipher.init(this.sessionKey, this.sessionIv);
				dataDec = this.aesCipher.decrypt(dataEnc);
			} else {
				this.seedCipher.setInfo("SEED", "CBC", "PKCS5Padding", this.sessionKey, this.sessionIv);
				dataDec = this.seedCipher.decryptByte2Byte(dataEnc);
			}
			if (this.debugEnabled) {
				System.out.println("DECIPHER::CID(STR):[" + this.cid + "]");
				System.out.println(
						"DECIPHER::KEY:[" + ByteEncoder.encode(this.sessionKey) + "]");
				System.out.println(
						"DECIPHER::IV:[" + ByteEncoder.encode(this.sessionIv) + "]");
				System.out.println(
						"DECIPHER::IN:[" + ByteEncoder.encode(dataEnc) + "]");
				System.out.println(
						"DECIPHER::IN(STR):[" + new String(dataDec) + "]");
			}
		} catch (Exception e) {
			throw new Exception("decipher Exception:" + e.toString());
		}
		return dataDec;
	}

	/**
	 * Posts "KEY_CHECK=<cid>" to the configured URL and reports whether the server still knows the
	 * id. It returns false with no cid, returns true at once in preset mode, and otherwise returns
	 * true when "OK" appears anywhere in the cleaned response.
	 */
	private boolean checkKeyOnServer() {
		if ((this.cid == null) || (this.cid.length() < 1)) {
			System.out.println(logTag + "keyExistInServer error:NO CID");
			return false;
		}
		if (this.presetKeys) {
			return true;
		}
		String requestData = "";
		byte[] resData = null;
		try {
			requestData = "KEY_CHECK=" + this.cid;
		} catch (Exception e) {
			e.printStackTrace();
			requestData = "";
		}
		String URL = this.useSsl ? "https://" : "http://";
		URL = URL + this.serverIp + ":" + this.serverPort + this.path;
		// The fourth argument, 8, is the same value registKey passes to HttpUrlClient.post.
		resData = HttpUrlClient.post(URL, requestData.getBytes(), "application/x-www-form-urlencoded", 8);
		if (this.debugEnabled) {
			if (this.useSsl) {
				System.out.println("E2E_INIT::KEY_CHECK==>IP(SSL):" + this.serverIp + ",PORT:" +
										   this.serverPort + ",HEADER:[" + "application/x-www-form-urlencoded" + "]");
			} else {
				System.out.println("E2E_INIT::KEY_CHECK==>IP(HTTP):" + this.serverIp + ",PORT:" +
										   this.serverPort + ",HEADER:[" + "application/x-www-form-urlencoded" + "]");
			}
			System.out.println("E2E_INIT::KEY_CHECK==>DATA:[" + requestData + "]");
		}
		if (resData == null) {
			System.out.println(this.logTag + "KEY_CHECK error:HTTP Response error:recived null");
			return false;
		}
		String resNumber = new String(resData);
		// Angle brackets and whitespace are stripped, so a reply of "<OK>\r\n" reduces to "OK".
		resNumber = resNumber.replaceAll("(\r\n|<|>|\r|\n|\\p{Space})", "");
		if (resNumber.indexOf("OK") > -1) {
			return true;
		}
		System.out.println(logTag + "KEY_CHECK received. [" + resNumber + "]");
		return false;
	}

	/**
	 * Compares whole minutes: with a registration at minute 1000 and a TTL of 20, the key counts
	 * as fresh through minute 1020 and as stale at 1021, because the test is strictly
	 * greater-than.
	 */
	private boolean isKeyFresh() {
		if (this.presetKeys) {
			return true;
		}
		if (this.keyRegistTime == 0) {
			return false;
		}
		long nowMin = System.currentTimeMillis() / 1000L / 60L;
		if (nowMin - this.keyRegistTime > this.keyTtlMinutes) {
			return false;
		}
		return true;
	}

	/**
	 * Casts each byte on its own to a char and returns true at the first one that falls in one of
	 * the three Hangul Unicode blocks.
	 */
	private boolean containsHangul(byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			Character.UnicodeBlock block = Character.UnicodeBlock.of((char) bytes[i]);
			if ((Character.UnicodeBlock.HANGUL_SYLLABLES.equals(block)) ||
					(Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(block)) ||
					(Character.UnicodeBlock.HANGUL_JAMO.equals(block))) {
				return true;
			}

		}

		return false;
	}

	/**
	 * Registers the wrapped key by posting "KEY_REGIST=" plus HSJUtil.bin2str of
	 * "CID:<cid>#KEY:<encryptedSymKey>", followed by any added params. It returns 0 when the
	 * cleaned reply equals the cid (ignoring case), 1 on a null reply and 9 otherwise, and returns
	 * 0 at once in preset mode.
	 */
	private int registKey() {
		if (this.presetKeys) {
			return 0;
		}
		StringBuffer sbKEY = new StringBuffer();

		// Only reached with a null cid when registration happens before init, for example through
		// ensureKeyRegistered, whose key check fails without a cid.
		if (this.cid == null) {
			this.cid = "an1201234567890123456789";
		}
		sbKEY.append("CID:").append(this.cid).append("#").append("KEY:");

		sbKEY.append(this.encryptedSymKey);

		String requestData = "";
		try {
			requestData = "KEY_REGIST=" + HSJUtil.bin2str(sbKEY.toString().getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			requestData = "";
		}
		// After addParam("a=1") and addParam("b=2"), the body becomes "KEY_REGIST=...&a=1&b=2&",
		// with a trailing ampersand.
		if ((this.paramCount > 0) && (this.params != null)) {
			StringBuffer sbParam = new StringBuffer();
			sbParam.append("&");
			for (int idx = 0; idx < this.paramCount; idx++) {
				String strIdx = Integer.toString(idx);
				sbParam.append((String) this.params.get(strIdx));
				sbParam.append("&");
			}
			requestData = requestData + sbParam.toString();
		}
		StringBuffer sbURL = new StringBuffer();
		sbURL.append(this.useSsl ? "https://" : "http://");
		sbURL.append(this.serverIp).append(":").append(this.serverPort).append(this.path);

		byte[] resData = HttpUrlClient.post(sbURL.toString(), requestData.getBytes(), "application/x-www-form-urlencoded", 8);
		if (this.debugEnabled) {
			if (this.useSsl) {
				System.out.println("E2E_INIT::RegistKey==>IP(SSL):" + this.serverIp + ",PORT:" +
										   this.serverPort + this.path + ",HEADER:[" + "application/x-www-form-urlencoded" + "]");
			} else {
				System.out.println("E2E_INIT::RegistKey==>IP(HTTP):" + this.serverIp + ",PORT:" +
										   this.serverPort + this.path + ",HEADER:[" + "application/x-www-form-urlencoded" + "]");
			}
			System.out.println("E2E_INIT::RegistKey==>DATA:[" + requestData + "]");
		}

		if (resData == null) {
			System.out.println(this.logTag + "keyRegist error:HTTP Response error:recived null");
			return 1;
		}
		String resNumber = new String(resData);
		resNumber = resNumber.replaceAll("(\r\n|<|>|\r|\n|\\p{Space})", "");
		// The server acknowledges by echoing the id back, so any other text, even an error page,
		// yields 9.
		if (resNumber.equalsIgnoreCase(this.cid)) {
			return 0;
		}
		System.out.println(logTag + "keyRegist received unkown data=[" + resNumber + "]");
		return 9;
	}

	/**
	 * Mirror of decipherSessionData: it validates the same three inputs, picks AES or SEED-CBC by
	 * cipherMode, and rethrows any failure as "encipher Exception:".
	 */
	private byte[] encipherSessionData(byte[] dataStr) throws Exception {
		byte[] dataEnc;
		try {
			if (this.sessionKey == null) {
				throw new Exception("session key is null");
			}
			if (this.sessionIv == null) {
				throw new Exception("session iv is null");
			}
			if (dataStr == null) {
				throw new Exception("input data is null");
			}
			if (this.cipherMode == this.modeAes) {
				this.aesCipher.init(this.sessionKey, this.sessionIv);
				dataEnc = this.aesCipher.encrypt(dataStr);
			} else {
				this.seedCipher.setInfo("SEED", "CBC", "PKCS5Padding", this.sessionKey, this.sessionIv);
				dataEnc = this.seedCipher.encryptByte2Byte(dataStr);
			}

			if (this.debugEnabled) {
				System.out.println("ENCIPHER::CID(STR):[" + this.cid + "]");
				System.out.println(
						"ENCIPHER::KEY:[" + ByteEncoder.encode(this.sessionKey) + "]");
				System.out.println(
						"ENCIPHER::IV:[" + ByteEncoder.encode(this.sessionIv) + "]");
				System.out.println("ENCIPHER::IN(STR):[" + new String(dataStr) + "]");
				System.out.println(
						"ENCIPHER::OUT:[" + ByteEncoder.encode(dataEnc) + "]");
			}
		} catch (Exception e) {
			throw new Exception("encipher Exception:" + e.toString());
		}
		return dataEnc;
	}

	/**
	 * Each call stores the string under the next index, and registKey and registKeyOverHttp append
	 * it verbatim, so it should be a complete name=value pair. The first call creates the map;
	 * entries are never removed and are sent with every later registration.
	 */
	public void addParam(String key) {
		if (this.paramCount == 0) {
			this.params = new HashMap();
		}
		String strKey = Integer.toString(this.paramCount);
		this.params.put(strKey, key);
		this.paramCount += 1;
	}

	/**
	 * Runs ByteArray.bin2str on the bytes and turns the result into a String with the platform
	 * default charset; null input throws.
	 */
	private String bytesToText(byte[] source) throws Exception {
		String dest = "";
		if (source == null) {
			throw new Exception("input byte[] is null");
		}
		ByteArray by = new ByteArray(source).bin2str();
		dest = new String(by.getBuffer());
		return dest;
	}

	/**
	 * Returns true as soon as any character lies in the Hangul Syllables, Hangul Compatibility
	 * Jamo or Hangul Jamo block, and false for an empty string.
	 */
	private boolean containsHangul(String fnName) {
		for (int i = 0; i < fnName.length(); i++) {
			Character.UnicodeBlock block = Character.UnicodeBlock.of(fnName.charAt(i));
			if ((Character.UnicodeBlock.HANGUL_SYLLABLES.equals(block)) ||
					(Character.UnicodeBlock.HANGUL_COMPATIBILITY_JAMO.equals(block)) ||
					(Character.UnicodeBlock.HANGUL_JAMO.equals(block))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Stores the current time in whole minutes, the same unit isKeyFresh compares against; it does
	 * nothing in preset mode.
	 */
	private void updateKeyTime() {
		if (this.presetKeys) {
			return;
		}
		this.keyRegistTime = (System.currentTimeMillis() / 1000L / 60L);
	}

	/**
	 * Turns the string into bytes with the current charset, then decodes them with
	 * ByteArray.str2bin.
	 */
	private byte[] hexToBytes(String hexStrData) throws Exception {
		if (hexStrData == null) {
			throw new Exception("input string is null");
		}
		byte[] hex = hexStrData.getBytes(this.charset);
		return new ByteArray(hex).str2bin().getBuffer();
	}

	/**
	 * Builds the same KEY_REGIST body as registKey but sends it as a raw HTTP/1.0 request over a
	 * socket, without SSL, with the configured Host header. It has no preset-mode or null-cid
	 * handling. It returns 0 on an echoed cid, 1 on a null reply or non-200 status, 9 on other
	 * text and 2 on any exception.
	 */
	private int registKeyOverHttp() {
		StringBuffer sbKEY = new StringBuffer();
		sbKEY.append("CID:").append(this.cid).append("#").append("KEY:");

		sbKEY.append(this.encryptedSymKey);
		String requestData = "";
		try {
			requestData = "KEY_REGIST=" + HSJUtil.bin2str(sbKEY.toString().getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			requestData = "";
		}
		if ((this.paramCount > 0) && (this.params != null)) {
			StringBuffer sbParam = new StringBuffer();
			sbParam.append("&");
			for (int idx = 0; idx < this.paramCount; idx++) {
				String strIdx = Integer.toString(idx);
				sbParam.append((String) this.params.get(strIdx));
				sbParam.append("&");
			}
			requestData = requestData + sbParam.toString();
		}
		String CTYPE = "application/x-www-form-urlencoded";
		StringBuffer sb = new StringBuffer();
		sb.append("POST " + this.path + " HTTP/1.0\r\n");
		sb.append("Host: " + this.host + "\r\n");
		sb.append("Content-Type: " + CTYPE + "\r\n");
		sb.append("Content-Length: " + requestData.length() + "\r\n\r\n");
		String requestHeader = sb.toString();
		if (this.debugEnabled) {
			System.out.println("E2E_INIT::RegistKey==>IP:" + this.serverIp + ",PORT:" +
									   this.serverPort + ",HEADER:[" + requestHeader + "]");
			System.out.println("E2E_INIT::RegistKey==>DATA:[" + requestData + "]");
		}
		HttpSocketClient nhs = new HttpSocketClient();
		byte[] resData = null;
		byte[] d = "".getBytes();
		try {
			// Converts the stored seconds to the milliseconds value handed to setTimeout: 8
			// seconds becomes 8000.
			nhs.setTimeout(this.socketTimeoutSeconds * 1000);
			nhs.connect(this.serverIp, this.serverPort);
			resData = nhs.sendHttpRequest(requestHeader, requestData.getBytes());
			if (resData == null) {
				System.out.println(this.logTag + "keyRegist error:HTTP Response error:recived null");
				return 1;
			}
			String resNumber = new String(resData);
			resNumber = resNumber.replaceAll("(\r\n|<|>|\r|\n|\\p{Space})", "");
			int httpStatus = nhs.statusCode;
			if (httpStatus != 200) {
				System.out.println(this.logTag + "keyRegist error:HTTP Response error:" + httpStatus);
				return 1;
			}
			if (resNumber.equalsIgnoreCase(this.cid)) {
				return 0;
			}
			System.out.println(this.logTag + "keyRegist received unkown data=[" + resNumber + "]");
			return 9;
		} catch (Exception e) {
			System.out.println(
					this.logTag + "startKeyRegist:" + this.serverIp + ":" + this.serverPort + "::HTTP EXCEPTION ; " +
							e.toString());
			return 2;
		}
	}

	/**
	 * Tries encrypt up to three times and returns the first success. An E2E_ERROR_003 (null input)
	 * is rethrown at once because a retry cannot change it. After three other failures, the last
	 * error text is thrown; each attempt may re-register through encrypt.
	 */
	public String encryptWithRetry(String fnStr, String fnCharset) throws Exception {
		String strEnc = "";
		String strError = "";
		for (int idx = 0; idx < 3; idx++) {
			try {
				strEnc = encrypt(fnStr, fnCharset);
				return strEnc;
			} catch (Exception e) {
				e.printStackTrace();
				strError = e.toString();
				if (strError.indexOf("E2E_ERROR_003") > -1) {
					throw new Exception(e);
				}
				System.out.println(this.logTag + "stringEncData error(idx=" + idx + ")");
				System.out.println(this.logTag + "stringEncData error==>" + strError);
			}
		}
		throw new Exception(strError);
	}

	/**
	 * Encrypts with SEED-CBC and PKCS5 padding using a caller-supplied key and IV, without
	 * touching session state, and returns the result as bytesToText text. The lengths are checked
	 * in characters, and the key and IV are turned into bytes with the platform default charset.
	 */
	public String simpleEncrypt(String dataStr, String key, String iv, String fnCharset) throws Exception {
		String dataEncStr = "";
		try {
			if (key.length() != 16) {
				throw new Exception("key length is not 16.");
			}

			if (iv.length() != 16) {
				throw new Exception("iv length is not 16.");
			}

			if (dataStr.length() < 1) {
				throw new Exception("input data length is 0.");
			}
			UtilCipher _util = new UtilCipher();
			_util.setInfo("SEED", "CBC", "PKCS5Padding", key.getBytes(), iv.getBytes());
			byte[] enData = _util.encryptByte2Byte(dataStr.getBytes(fnCharset));
			if (this.debugEnabled) {
				System.out.println("ENCIPHER::KEY:[" + ByteEncoder.encode(key.getBytes()) + "]");
				System.out.println("ENCIPHER::IV:[" + ByteEncoder.encode(iv.getBytes()) + "]");
				System.out.println("ENCIPHER::IN(STR):[" + dataStr + "]");
				System.out.println("ENCIPHER::OUT:[" + ByteEncoder.encode(enData) + "]");
			}
			dataEncStr = bytesToText(enData);
		} catch (Exception exce) {
			throw new Exception("simpleEncrypt Exception:" + exce.toString());
		}
		return dataEncStr;
	}

	/**
	 * Runs in a fixed order: store the connection settings, make a new id, check the certificate,
	 * choose the charset, then (outside preset mode) generate, wrap and register key material and
	 * record the time. Any exception is rethrown as a new Exception carrying the original's
	 * toString.
	 */
	public void init(String strCert, boolean utf8, String in_ip, int in_port, String in_path,
					 String in_host, int in_timeout, boolean in_is_ssl) throws Exception {
		this.serverIp = in_ip;
		this.serverPort = in_port;
		this.path = in_path;
		this.host = in_host;
		this.keyTtlMinutes = in_timeout;
		this.useSsl = in_is_ssl;
		this.socketTimeoutSeconds = 8;
		try {
			if (this.debugEnabled) {
				System.out.println("E2E_INIT::START");
			}
			this.cid = null;

			// cid was cleared on the previous line, so a fresh id of cidPrefix plus the text of 13
			// random bytes is always built here.
			if ((this.cid == null) || (this.cid.length() != this.cidLength)) {
				this.cid = this.cidPrefix + bytesToText(generateRandomBytes(this.cidLength));
			}

			if (this.debugEnabled) {
				System.out.println("E2E_INIT::CID(STR):[" + this.cid + "]");
			}
			if (strCert.length() == 0) {
				if (this.debugEnabled) {
					System.out.println("E2E_INIT::ERROR:input certificate is empty");
				}
				throw new Exception("input certificate is empty");
			}
			byte[] v = hexToBytes(strCert);
			// A decoded certificate shorter than 1000 bytes is rejected before any parsing is
			// attempted.
			if (v.length < 1000) {
				if (this.debugEnabled) {
					System.out.println(
							"E2E_INIT::ERROR:Cetificate is abnormal. Decoding size is " + v.length + " bytes.");
				}
				throw new Exception(
						"Cetificate is abnormal. Decoding size is " + v.length + " bytes.");
			}
			// The certificate above was decoded with the charset left from earlier; this setting
			// applies to later decrypt and encryptString calls.
			this.charset = ((utf8 == false) ? "EUC-KR" : "UTF-8");
			if (!this.presetKeys) {
				byte[] sessionKeyIv = null;
				// In AES mode a 32-byte key and a 16-byte IV are joined into a 48-byte block. In
				// SEED mode, 32 random bytes are split into a 16-byte key and a 16-byte IV.
				if (this.cipherMode == this.modeAes) {
					this.sessionKey = generateRandomBytes(32);
					this.sessionIv = generateRandomBytes(16);
					sessionKeyIv = new byte[48];
					System.arraycopy(this.sessionKey, 0, sessionKeyIv, 0, 32);
					System.arraycopy(this.sessionIv, 0, sessionKeyIv, 32, 16);
					if (this.debugEnabled) {
						System.out.println("E2E_INIT::KEY:[" + HSJUtil.bin2str(this.sessionKey) + "]");
						System.out.println("E2E_INIT::IV :[" + HSJUtil.bin2str(this.sessionIv) + "]");
					}
				} else {
					this.sessionKey = new byte[16];
					this.sessionIv = new byte[16];
					sessionKeyIv = generateRandomBytes(32);
					System.arraycopy(sessionKeyIv, 0, this.sessionKey, 0, 16);
					System.arraycopy(sessionKeyIv, 16, this.sessionIv, 0, 16);
					if (this.debugEnabled) {
						System.out.println("E2E_INIT::KEY:[" + HSJUtil.bin2str(this.sessionKey) + "]");
						System.out.println("E2E_INIT::IV :[" + HSJUtil.bin2str(this.sessionIv) + "]");
					}
				}
				X509Certificate certs = new X509Certificate(v);
				this.serverPublicKey = certs.getPublicKey();

				// The session key and IV are wrapped with the server certificate's RSA key.
				Cipher2 cipher = Cipher2.getInstance("RSA/2/PKCS1Padding", "hsjpki");
				int isDoEncryption = 1;
				cipher.init(isDoEncryption, this.serverPublicKey);
				byte[] symkey = cipher.doFinal(sessionKeyIv);
				this.encryptedSymKey = HSJUtil.bin2str(symkey);
				if (this.debugEnabled) {
					System.out.println("E2E_INIT::ENC SYMMKEY " + this.encryptedSymKey);
				}
				// A registration failure aborts init, but the key, IV, id and wrapped key set
				// above stay in place.
				int regiResult = registKey();
				if (regiResult != 0) {
					throw new Exception("E2E_ERROR_001:Key regist error.");
				}
				updateKeyTime();
			}
		} catch (Exception e) {
			throw new Exception(e.toString());
		}
	}

	/**
	 * Parses the supplied key and IV with HSJUtil.str2bin and requires a 16- or 32-byte key and a
	 * 16-byte IV before delegating to init. presetKeys is set first, so init skips key generation
	 * and registration. The flag stays set even if validation fails.
	 */
	public void initWithPresetKeys(String strCert, boolean utf8, String in_ip, int in_port, String in_path,
								   String in_host, int in_timeout, boolean in_is_ssl, String in_key,
								   String in_iv) throws Exception {
		this.presetKeys = true;
		try {
			this.sessionKey = HSJUtil.str2bin(in_key);
			this.sessionIv = HSJUtil.str2bin(in_iv);
		} catch (Exception exce) {
			exce.printStackTrace();
			String errMsg = "E2E_INIT::init error(str2bin). KEY=[" + in_key + "] IV=[" + in_iv + "]";
			System.out.println(errMsg);
			throw new Exception(errMsg);
		}
		if ((this.sessionKey == null) || (this.sessionIv == null)) {
			String errMsg = "E2E_INIT::init error(null). KEY=[" + in_key + "] IV=[" + in_iv + "]";
			System.out.println(errMsg);
			throw new Exception(errMsg);
		}
		if ((this.sessionKey.length != 16) && (this.sessionKey.length != 32)) {
			String errMsg = "E2E_INIT::init error(KEY length). KEY=[" + in_key + "] IV=[" + in_iv + "]";
			System.out.println(errMsg);
			throw new Exception(errMsg);
		}
		if (this.sessionIv.length != 16) {
			String errMsg = "E2E_INIT::init error(IV length). KEY=[" + in_key + "] IV=[" + in_iv + "]";
			System.out.println(errMsg);
			throw new Exception(errMsg);
		}
		init(strCert, utf8, in_ip, in_port, in_path, in_host, in_timeout, in_is_ssl);
	}

	public void setDebug(boolean debug) {
		this.debugEnabled = debug;
	}

	/**
	 * Return codes: 0 if the key is preset or the server confirms it, 1 after a successful new
	 * registration, 2 when no path is configured, 3 for a null registration reply and 4 for an
	 * unrecognised reply; other nonzero codes from registKey pass through unchanged.
	 */
	public int ensureKeyRegistered() {
		if (this.presetKeys) {
			return 0;
		}
		if (!checkKeyOnServer()) {
			if ((this.path == null) || (this.path.length() < 1)) {
				return 2;
			}
			int callRet = registKey();
			if (callRet != 0) {
				switch (callRet) {
					case 1:
						return 3;
					case 9:
						return 4;
				}
				return callRet;
			}
			updateKeyTime();
			return 1;
		}
		updateKeyTime();
		return 0;
	}

	/**
	 * Decrypts with the charset chosen by init, which is UTF-8 or EUC-KR.
	 */
	public String decrypt(String strDataEnc) {
		return decryptWithCharset(strDataEnc, this.charset);
	}

	@SneakyThrows
	public String decryptWithCharset(String strDataEnc, String fnCharset) {
		String strDataDec = "";
		byte[] byteDataEnc = null;
		byte[] byteDataDec = null;
		String strPlainText = "";
		if (strDataEnc == null) {
			throw new Exception("E2E_ERROR_003:Input is NULL.");
		}
		try {
			byteDataEnc = hexToBytes(strDataEnc);
			if (byteDataEnc == null) {
				throw new Exception("E2E_ERROR_005:Decryption Error:Hex String decoding error(null)");
			}
			byteDataDec = decipherSessionData(byteDataEnc);
			strPlainText = new String(byteDataDec, fnCharset);
			strDataDec = strPlainText;
		} catch (Exception exce) {
			throw new Exception("E2E_ERROR_006:Decryption Error:" + exce.toString());
		}
		return strDataDec;
	}

	/**
	 * Checks key freshness, re-registering the existing wrapped key when needed, then enciphers
	 * the input bytes in the given charset and returns "CID:<cid>#DATA:<bin2str of ciphertext>".
	 * Cipher failures become E2E_ERROR_004, and a null input becomes E2E_ERROR_003, which
	 * encryptWithRetry does not retry.
	 */
	@SneakyThrows
	public String encrypt(String fnStr, String fnCharset) {
		String strEnc = "";
		byte[] byteDataEnc = null;
		String data = null;
		if (fnStr == null) {
			throw new Exception("E2E_ERROR_003:Input is NULL.");
		}
		// registKey runs only when the key is stale, because of the short-circuit; the error code
		// tells a configured path (002) apart from a missing one (001).
		if ((!isKeyFresh()) &&
				(registKey() != 0)) {
			if ((this.path != null) && (this.path.length() >= 1)) {
				throw new Exception("E2E_ERROR_002:Key regist error.(for key timeout)");
			}
			throw new Exception("E2E_ERROR_001:Key regist error.(no information)");
		}
		// The time is refreshed even when the key was already fresh, so the TTL slides: with a TTL
		// of 20, encrypting every 10 minutes never triggers re-registration.
		updateKeyTime();

		try {
			byteDataEnc = encipherSessionData(fnStr.getBytes(fnCharset));
			data = HSJUtil.bin2str(byteDataEnc);
			if (this.cid == null) {
				this.cid = "an1201234567890123456789";
			}
			StringBuffer sb = new StringBuffer();
			sb.append("CID:").append(this.cid).append("#").append("DATA:").append(data);
			strEnc = sb.toString();
		} catch (Exception exce) {
			throw new Exception("E2E_ERROR_004:Encryption Error:" + exce.toString());
		}
		return strEnc;
	}

	/**
	 * Decrypts SEED-CBC data given as text with a caller-supplied key and IV, independent of
	 * session state. The input must have an even length, and its decoded length must be a multiple
	 * of 16, the SEED block size. For example, 64 characters decode to 32 bytes and pass, while 40
	 * characters decode to 20 bytes and are rejected.
	 */
	public String simpleDecrypt(String dataEnc, String key, String iv, String fnCharset)
			throws Exception {
		String dataDecStr = "";
		try {
			if (key.length() != 16) {
				throw new Exception("key length is not 16.");
			}

			if (iv.length() != 16) {
				throw new Exception("iv length is not 16.");
			}

			if (dataEnc.length() < 1) {
				throw new Exception("input data length is 0.");
			}
			if (dataEnc.length() % 2 != 0) {
				throw new Exception("input data is not hex string(mod 2 is not 0).");
			}
			byte[] v = hexToBytes(dataEnc);
			if (v == null) {
				throw new Exception("input data is not hex string(converting data is null).");
			}
			if (v.length % 16 != 0) {
				throw new Exception("input data is not enc data(mod 16 is not 0).");
			}
			UtilCipher _util = new UtilCipher();
			_util.setInfo("SEED", "CBC", "PKCS5Padding", key.getBytes(), iv.getBytes());
			byte[] diData = _util.decryptByte2Byte(v);
			dataDecStr = new String(diData, fnCharset);
			if (this.debugEnabled) {
				System.out.println("DECIPHER::KEY:[" + ByteEncoder.encode(key.getBytes()) + "]");
				System.out.println("DECIPHER::IV:[" + ByteEncoder.encode(iv.getBytes()) + "]");
				System.out.println("DECIPHER::IN(STR):[" + dataEnc + "]");
				System.out.println("DECIPHER::OUT:[" + dataDecStr + "]");
			}
		} catch (Exception exce) {
			throw new Exception("decipher Exception:" + exce.toString());
		}
		return dataDecStr;
	}

	/**
	 * Both fields default to empty strings, so this is false until init stores a non-empty path
	 * and server address.
	 */
	public boolean isConfigured() {
		return (this.path.length() > 0) && (this.serverIp.length() > 0);
	}

	/**
	 * Encrypts with the charset chosen by init, with up to three attempts.
	 */
	public String encryptString(String encStr) throws Exception {
		return encryptWithRetry(encStr, this.charset);
	}

	// Switches session ciphering from SEED to AES.
	public void resetMode() {
		// No method sets cipherMode back to SEED. init reads the mode to decide key sizes, so
		// calling this before init is what yields a 32-byte AES key.
		this.cipherMode = this.modeAes;
	}
}
