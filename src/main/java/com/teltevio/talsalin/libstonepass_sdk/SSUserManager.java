/*
 * Entry point of the SDK. SSInit starts the native layer and stores the context and provider in
 * static fields that the other methods rely on, and SSCheckDevice sets the FingerprintManager that
 * the fingerprint flow uses later. setFidoListener checks its inputs, maps the authenticator type
 * to an AAID, checks the caller's facet, and chooses encrypt mode for registration or decrypt mode
 * for other operations, loading the IV and encrypted uid from AuthDatabase. It then builds a
 * keystore cipher, behind a fingerprint prompt for FINGERPRINT or directly for the other types,
 * passes it to UAFClient, and reports every outcome through SSFidoListener.
 */
package com.teltevio.talsalin.libstonepass_sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import com.teltevio.talsalin.libstonepass_sdk.crypto.HashUtil;
import com.teltevio.talsalin.libstonepass_sdk.crypto.KeyManager;
import com.teltevio.talsalin.libstonepass_sdk.crypto.KeyUtil;
import com.teltevio.talsalin.libstonepass_sdk.db.AuthDatabase;
import com.teltevio.talsalin.libstonepass_sdk.error.TalsalinException;
import com.teltevio.talsalin.libstonepass_sdk.ssInterface.UAFClient;
import com.teltevio.talsalin.libstonepass_sdk.utils.DebugLogger;
import com.teltevio.talsalin.libstonepass_sdk.utils.Utils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class SSUserManager {
    public static final String TAG = SSUserManager.class.getSimpleName();
    /**
     * Static, so every instance shares the provider and context of the last SSInit; both are null
     * after a failed SSInit.
     */
    private static Provider mProvider;
    private static Context mContext;

    /**
     * Replaced on every SSInit call, successful or not.
     */
    public static NDKInterface ndkInterface;
    /**
     * A new handler is created for each fingerprint flow; SSCancelFingerprint cancels only the
     * most recent one.
     */
    private FingerprintAuthHandler mFingerprintHandler;
    /**
     * Set only by SSCheckDevice; the fingerprint prompt in setFidoListener passes this field, so
     * SSCheckDevice must run first.
     */
    private FingerprintManager mFingerprintManager;

    private UAFClient mUAFClient;
    /**
     * Holds the cipher passed to UAFClient: set directly in the non-fingerprint path, or taken
     * from the fingerprint result.
     */
    private Cipher mCipher;
    /**
     * Parallel to aaid_list: index i of one matches index i of the other, so "PATTERN" at index 2
     * selects "0042#0203".
     */
    private String[] bio_list = new String[]{"FINGERPRINT", "FACE", "PATTERN", "PINCODE"};
    private String[] aaid_list = new String[]{"0042#0201", "0042#0202", "0042#0203", "0042#0204"};
    private SSFidoListener listener;

    /**
     * Returns false until setFidoListener has set a listener and created a fingerprint handler.
     */
    public boolean SSCancelFingerprint() {
        if (listener != null && mFingerprintHandler != null) {
            KeyStoreHelper.cancelFingerprint(mFingerprintHandler);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns -1 below API 23 and -4 if any exception is thrown; otherwise returns the
     * KeyStoreHelper result, after storing the FingerprintManager for later fingerprint prompts.
     */
    public int SSCheckDevice() {
        int ret;

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                ret = -1;
            } else {
                mFingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);

                ret = KeyStoreHelper.checkDevice(mContext, mFingerprintManager);
            }
        } catch (Exception e) {
            Log.d(TAG, "[SSCheckDevice][e] " + e.getLocalizedMessage());
            ret = -4;
        }

        return ret;
    }

    public boolean SSCheckFingerprint() {
        return KeyStoreHelper.hasFingerprint(mContext);
    }

    /**
     * These helpers forward to KeyManager with the static provider or context, so they need a
     * successful SSInit first.
     */
    private String getKeyI01(String keyCode, String keyCode2) {
        return KeyManager.getKeyI01(mProvider, keyCode, keyCode2);
    }

    private String getKeyI02(String keyCode, String keyCode2, String param) {
        return KeyManager.getKeyI02(mProvider, keyCode, keyCode2, param);
    }

    private String getKeyR01(String keyCode, String keyCode2) {
        return KeyManager.getKeyR01(mProvider, keyCode, keyCode2);
    }

    private String getKeyR02(String keyCode, String keyCode2, String param) {
        return KeyManager.getKeyR02(mProvider, keyCode, keyCode2, param);
    }

    private String getKeyR03(String keyCode, String keyCode2, String privateKey2, String pincode, String param) {
        return KeyManager.getKeyR03(mProvider, keyCode, keyCode2, privateKey2, pincode, param);
    }

    private String setLog(String title, String text) {
        return KeyManager.setLog(mContext, title, text);
    }

    /**
     * Encrypt mode loads or creates the store (create flag false); decrypt mode needs an existing
     * alias, or throws code 201. A null store gives null and no cipher is built.
     */
    private Cipher initCrypto(int mode, byte[] iv, String keyCode) throws TalsalinException, IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        KeyStore keyStore;
        if (mode == Cipher.ENCRYPT_MODE) {
            keyStore = KeyStoreHelper.loadOrCreateStore(mContext, false, keyCode, true);
        } else {
            if (KeyStoreHelper.hasAlias(keyCode)) {
                keyStore = KeyStoreHelper.loadStore(keyCode);
            } else {
                throw new TalsalinException((short) 201);
            }
        }

        if (keyStore == null) {
            return null;
        }

        return KeyStoreHelper.createCipher(keyStore, mode, iv, keyCode);
    }

    /**
     * Same as initCrypto, but the create flag comes from the caller and the cipher is wrapped in a
     * CryptoObject for the fingerprint prompt; it returns null when either the store or the cipher
     * is null.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private FingerprintManager.CryptoObject initFingerPrint(int mode, byte[] iv, String keyCode, boolean create) throws TalsalinException, IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, NoSuchPaddingException {
        KeyStore keyStore;
        if (mode == Cipher.ENCRYPT_MODE) {
            keyStore = KeyStoreHelper.loadOrCreateStore(mContext, create, keyCode, true);
        } else {
            if (KeyStoreHelper.hasAlias(keyCode)) {
                keyStore = KeyStoreHelper.loadStore(keyCode);
            } else {
                throw new TalsalinException((short) 201);
            }
        }

        if (keyStore == null) {
            return null;
        }

        Cipher cipher = KeyStoreHelper.createCipher(keyStore, mode, iv, keyCode);
        if (cipher == null) {
            return null;
        } else {
            return new FingerprintManager.CryptoObject(cipher);
        }
    }

    /**
     * updateKeyPair and genKeyPair differ only in the boolean passed to generateKeyPair.
     */
    private String updateKeyPair(String keyCode, int noFinger) {
        return KeyManager.generateKeyPair(keyCode, false, mContext, noFinger);
    }

    private String genKeyPair(String keyCode, int noFinger) {
        return KeyManager.generateKeyPair(keyCode, true, mContext, noFinger);
    }

    /**
     * Returns the fixed marker "delKey" whatever the delete does.
     */
    private String deleteKey(String encodedPublicKey) {
        KeyManager.deleteKey(encodedPublicKey);
        return "delKey";
    }

    private String loadKey(String keyCode, int type) {
        return KeyManager.loadKey(keyCode, type);
    }

    /**
     * Returns null if the native call throws.
     */
    public String SSGenerateAuthCodeData(String transaction, String hash, String authCode) {
        String ret;

        try {
            ret = ndkInterface.SSGenerateAuthCodeData(mContext, transaction, hash, authCode);
        } catch (Exception e) {
            Log.d(TAG, "[GET_AUTHCODE_DATA][e] " + e.getMessage());
            ret = null;
        }
        return ret;
    }

    private String getBase64(String text) {
        return KeyManager.encodeBase64(text);
    }

    private String getAlias(String transaction) {
        return KeyManager.getAlias(transaction);
    }

    private String getSHA256(String text) {
        return KeyManager.encodeBase64(text);
    }

    private String getSignature(String text, int noFinger) {
        return KeyManager.getSignature(text, noFinger);
    }

    private String getOID(String keyCode) {
        return KeyManager.getOid(mContext, keyCode);
    }

    private String setOID(String keyCode, String oid) {
        return KeyManager.setOid(mContext, keyCode, oid);
    }

    /**
     * Always returns "success" after logging.
     */
    private String printLogFile(String message) {
        DebugLogger.log("[Log]", message);
        return "success";
    }

    /**
     * Runs KeystoreCrypto.init before each encryption.
     */
    private String encryptWithKeystore(String data) {
        KeystoreCrypto.init(mContext);
        return KeystoreCrypto.encrypt(mContext, data);
    }

    private String decryptWithKeystore(String data) {
        return KeystoreCrypto.decrypt(mContext, data);
    }

    /**
     * Returns null if the native call throws, for example before SSInit has run.
     */
    public String SSGetDUID() {
        String ret;
        try {
            ret = ndkInterface.SSGetDUID(mContext);
        } catch (Exception e) {
            Log.d(TAG, "[getDUID][e] " + e.getLocalizedMessage());
            ret = null;
        }
        return ret;
    }

    /**
     * A result of 0 means success; any other value clears the static context and provider, so
     * later calls fail, and no new UAFClient is created.
     */
    public int SSInit(Context context, Provider provider, String info) {

        ndkInterface = new NDKInterface();
        int res = ndkInterface.SSInit(context, info);
        if (res == 0) {
            mContext = context;
            mProvider = provider;
            mUAFClient = new UAFClient();
        } else {
            mContext = null;
            mProvider = null;
        }
        return res;
    }

    /**
     * The arguments reach the native method in a different order (username before aaid) than this
     * method takes them.
     */
    public String SSSaveUserInfo(String aaid, String username, String data) {
        String ret;
        try {
            ret = ndkInterface.SSSaveUserInfo(mContext, username, aaid, data);
        } catch (Exception e) {
            Log.d(TAG, "[SSSaveUserInfo][e] " + e.getLocalizedMessage());
            ret = null;
        }
        return ret;
    }

    public String TalsaLin(String info) {
        String ret;

        try {
            ret = ndkInterface.TalsaLin(mContext, info);
        } catch (Exception e) {
            Log.d(TAG, "[TalsaLin][e] " + e.getLocalizedMessage());
            ret = null;
        }
        return ret;
    }

    /**
     * Converts the key to bytes with KeyUtil, then re-encodes them with PublicKeyCodec; any
     * failure returns null.
     */
    private String getPublicKey(String publicKey) {
        try {
            return PublicKeyCodec.encode(KeyUtil.getPublicKeyBytes(publicKey));
        } catch (Exception e) {
            Log.d(TAG, "[getPublicKey][e] " + e.getMessage());
            return null;
        }
    }

    /**
     * Base64-decodes the stored uid, decrypts it with the given cipher as UTF-8, and checks it
     * against the SHA-256 hex of keyCode; any exception, such as a wrong key or bad padding,
     * returns false. setFidoListener passes the transaction as keyCode.
     */
    private boolean verifyUid(String encodedCipherUid, String keyCode, Cipher cipher) {
        try {
            byte[] cipherResult = Base64.decode(encodedCipherUid, Base64.NO_WRAP);

            String nUid = new String(cipher.doFinal(cipherResult), "utf-8");
            return KeyManager.verifyHash(HashUtil.sha256Hex(keyCode), nUid);
        } catch (Exception e) {
            Log.d(TAG, "[verifyUid][e] " + e.getMessage());
        }

        return false;
    }

    /**
     * Every outcome of setFidoListener arrives here as a JSON string, either a description object
     * or the UAF result.
     */
    @Keep
    public interface SSFidoListener {
        void authenticationSucceeded(String result);

        void authenticationFailed(int error_code, String result);
    }

    /**
     * Runs one FIDO operation and reports its result only through fidoListener, which may be
     * called synchronously or later from the fingerprint and UAF callbacks.
     */
    public void setFidoListener(final SSFidoListener fidoListener,
                                final Activity activity,
                                final String username,
                                final String uafRequest,
                                String transaction,
                                String hash,
                                boolean pinAuth) {
        // Stored before validation, so SSCancelFingerprint sees a listener even if this call fails
        // early.
        listener = fidoListener;

        try {
            // Checks run in order: a null activity or username gives 255, and a null uafRequest
            // gives 6.
            if (activity == null) {
                fidoListener.authenticationFailed(255, "{\"DESCRIPTION\":\"first param is null\"}");
            } else if (username == null) {
                fidoListener.authenticationFailed(255, "{\"DESCRIPTION\":\"third param is null\"}");
            } else if (uafRequest == null) {
                fidoListener.authenticationFailed(6, "{\"DESCRIPTION\":\"forth param is null\"}");
            } else {
                String tmpUaf = uafRequest;
                // A server response wraps the actual request together with a status code
                if (uafRequest.contains("uafRequest")) {
                    JSONObject jsonObject = new JSONObject(uafRequest);
                    if (jsonObject.getInt("statusCode") != 1200) {
                        fidoListener.authenticationFailed(6, "{\"DESCRIPTION\":\"forth param is null\"}");
                        return;
                    }
                    tmpUaf = jsonObject.getString("uafRequest");
                }

                // A null transaction or hash defaults to "FINGERPRINT", so the flow defaults to
                // the fingerprint authenticator.
                if (transaction == null) {
                    transaction = "FINGERPRINT";
                }
                if (hash == null) {
                    hash = "FINGERPRINT";
                }

                // List.contains is case-sensitive, so hash must match a bio_list entry exactly
                // even though the loop below ignores case.
                if (!Arrays.asList(bio_list).contains(hash)) {
                    fidoListener.authenticationFailed(5, "{\"DESCRIPTION\":\"not support\"}");
                    return;
                } else {
                    String aaid = "";
                    // Picks the AAID at the same index as the matched type; it is used as the
                    // database key with the username.
                    for (int i = 0; i < bio_list.length; i++) {
                        if (bio_list[i].equalsIgnoreCase(hash)) {
                            aaid = aaid_list[i];
                            break;
                        }
                    }

                    boolean isFacet = true;
                    try {
                        if (!tmpUaf.equalsIgnoreCase(hash)
                                && !mContext.getPackageName().equalsIgnoreCase("kr.co.talsalin.easyauth")) {
                            JSONArray jsonArray = new JSONArray(tmpUaf);
                            JSONObject jsonObject = jsonArray.getJSONObject(0);
                            JSONObject headerObject = jsonObject.getJSONObject("header");

                            String appID = headerObject.getString("appID");
                            String sign = Utils.getFacetId(mContext);

                            if (appID.contains("https://")) {
                                isFacet = ndkInterface.SSTrustFacetID(mContext, sign, appID);
                            } else {
                                isFacet = false;
                            }

                        }
                    } catch (Exception e) {
                        isFacet = false;
                    }

                    if(!isFacet){
                        fidoListener.authenticationFailed(7, "{\"DESCRIPTION\":\"facet error\"}");
                        return;
                    }

                    // A request containing "\"Reg\"" is a registration and uses encrypt mode;
                    // every other request decrypts with the IV and encrypted uid stored for this
                    // username and AAID.
                    int encType = Cipher.ENCRYPT_MODE;
                    byte[] iv = null;
                    String encUid = "";

                    if (!tmpUaf.contains("\"Reg\"")) {
                        encType = Cipher.DECRYPT_MODE;

                        AuthDatabase authDatabase = AuthDatabase.getInstance(mContext);
                        SQLiteDatabase sqLiteDatabase = authDatabase.getReadableDatabase();
                        String encodedIv = authDatabase.getIv(sqLiteDatabase, username, aaid);
                        // Any exception from the database lookup or decoding reaches the outer
                        // catch and is reported as 255.
                        iv = Base64.decode(encodedIv, Base64.NO_WRAP);
                        encUid = authDatabase.findUid(sqLiteDatabase, username, aaid);
                    }

                    // pinAuth becomes the create flag passed to loadOrCreateStore in encrypt mode.
                    if (hash.equalsIgnoreCase("FINGERPRINT")) {
                        FingerprintManager.CryptoObject crypto = null;
                        try {
                            crypto = initFingerPrint(encType, iv, hash, pinAuth);
                        } catch (TalsalinException e) {
                            if (!tmpUaf.contains("\"Reg\"")) {
                                if (e.code == 200) {
                                    KeyStoreHelper.deleteAlias(hash);
                                    fidoListener.authenticationFailed(e.code, "{\"DESCRIPTION\":\"finger changed\"}");
                                    return;
                                } else {
                                    fidoListener.authenticationFailed(e.code, "{\"DESCRIPTION\":\"not register\"}");
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            fidoListener.authenticationFailed(255, "{\"DESCRIPTION\":\"init null (1)\"}");
                            return;
                        }
                        if (crypto == null) {
                            fidoListener.authenticationFailed(255, "{\"DESCRIPTION\":\"init null (2)\"}");
                        } else {
                            // A new handler per call, so a cancel reaches only this flow.
                            mFingerprintHandler = new FingerprintAuthHandler();
                            final String message = tmpUaf;
                            final String finalTransaction = transaction;
                            final String finalHash = hash;
                            mFingerprintHandler.setCallback(new FingerprintAuthHandler.FingerprintCallback() {
                                                                @Override
                                                                public void authenticationFailed(int error_code, String description) {
                                                                    fidoListener.authenticationFailed(error_code, description);
                                                                }

                                                                @Override
                                                                public void succeeded(FingerprintManager.AuthenticationResult result) {
                                                                    // This compares the original uafRequest: a bare
                                                                    // "FINGERPRINT" request only proves the finger and
                                                                    // returns statusCode 99 without contacting
                                                                    // UAFClient.
                                                                    if (uafRequest.equalsIgnoreCase("FINGERPRINT")) {
                                                                        fidoListener.authenticationSucceeded("{\"statusCode\":99}");
                                                                    } else {
                                                                        // A request whose challenge is empty is rejected
                                                                        // with 6 after the scan.
                                                                        if (message.equalsIgnoreCase("[{\"challenge\":\"\"}]")) {
                                                                            fidoListener.authenticationFailed(6, "{\"DESCRIPTION\":\"message error\"}");
                                                                            return;
                                                                        }
                                                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                                            // The cipher from the fingerprint result replaces
                                                                            // mCipher; if the result has no CryptoObject,
                                                                            // mCipher keeps whatever value it held.
                                                                            FingerprintManager.CryptoObject cryptoObject = result.getCryptoObject();
                                                                            if (cryptoObject != null) {
                                                                                try {
                                                                                    mCipher = cryptoObject.getCipher();
                                                                                } catch (Exception e) {
                                                                                    Log.d(TAG, "[setFidoListener][Crypto] " + e.getMessage());
                                                                                }
                                                                            }
                                                                        }
                                                                        // The UAF result is read by its statusCode; a result
                                                                        // with no statusCode field counts as success and is
                                                                        // passed on whole.
                                                                        mUAFClient.initialize(new UAFClient.FidoEventListener() {
                                                                            @Override
                                                                            public void onReceivedEvent(Activity fidoActivity, String result) {

                                                                                if (result.contains("statusCode")) {
                                                                                    int error_code = 255;
                                                                                    String description;

                                                                                    try {
                                                                                        JSONObject jsonObject = new JSONObject(result);
                                                                                        int statusCode = jsonObject.getInt("statusCode");
                                                                                        description = "";

                                                                                        // Status codes 1 and 2 are reported with code 255
                                                                                        if (statusCode == 0) {
                                                                                            fidoListener.authenticationSucceeded(result);
                                                                                            return;
                                                                                        } else if (statusCode == 1) {
                                                                                            description = "{\"DESCRIPTION\":\"Error_1\"}";
                                                                                        } else if (statusCode == 2) {
                                                                                            description = "{\"DESCRIPTION\":\"Error_2\"}";
                                                                                        } else {
                                                                                            if (statusCode == 6) {
                                                                                                description = "{\"DESCRIPTION\":\"fcode or opcode error\"}";
                                                                                            } else if (statusCode == 255) {
                                                                                                description = "{\"DESCRIPTION\":\"authenticator type error\"}";
                                                                                            }
                                                                                            error_code = statusCode;
                                                                                        }
                                                                                        fidoListener.authenticationFailed(error_code, description);
                                                                                    } catch (JSONException e) {
                                                                                        // An unparseable result is reported with 255 and the
                                                                                        // raw text.
                                                                                        fidoListener.authenticationFailed(error_code, result);
                                                                                    }
                                                                                } else {
                                                                                    fidoListener.authenticationSucceeded(result);
                                                                                }
                                                                            }
                                                                        }, mContext, mCipher, activity, username, message, finalTransaction, finalHash);
                                                                    }
                                                                }
                                                            }, mContext
                            );

                            // Deregistration skips the fingerprint prompt, and crypto goes unused:
                            // mCipher is passed as it stands.
                            if (tmpUaf.contains("\"Dereg\"")) {

                                mUAFClient.initialize(new UAFClient.FidoEventListener() {
                                    @Override
                                    public void onReceivedEvent(Activity fidoActivity, String result) {
                                        fidoListener.authenticationSucceeded(result);
                                    }
                                }, mContext, mCipher, activity, username, tmpUaf, transaction, hash);
                            } else {
                                // Starts the scan with the manager stored by SSCheckDevice; the
                                // results arrive in the callback set above.
                                mFingerprintHandler.startAuthentication(mFingerprintManager, crypto);
                            }
                        }
                    } else {
                        // Cleared first so a failed initialisation cannot leave a cipher from an
                        // earlier call in use.
                        mCipher = null;
                        try {
                            mCipher = initCrypto(encType, iv, hash);

                        } catch (TalsalinException e) {
                            // Outside registration, code 200 deletes the alias and is reported as
                            // 201 "key changed"; other codes are reported unchanged as "not
                            // register". During registration the exception is dropped and the
                            // null-cipher check follows.
                            if (!tmpUaf.contains("\"Reg\"")) {
                                if (e.code == 200) {
                                    KeyStoreHelper.deleteAlias(hash);
                                    fidoListener.authenticationFailed(201, "{\"DESCRIPTION\":\"key changed\"}");
                                    return;
                                } else {
                                    fidoListener.authenticationFailed(e.code, "{\"DESCRIPTION\":\"not register\"}");
                                    return;
                                }
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "[setFidoListener][Cipher] " + e.getMessage());
                            fidoListener.authenticationFailed(255, "{\"DESCRIPTION\":\"init null (1)\"}");
                            return;
                        }
                        if (mCipher == null) {
                            // A null cipher deletes the alias before reporting 255.
                            KeyStoreHelper.deleteAlias(hash);
                            fidoListener.authenticationFailed(255, "{\"DESCRIPTION\":\"init null (2)\"}");
                        } else {
                            // A bare type request, such as "PINCODE", is a local check: it is not
                            // a registration, so it runs in decrypt mode and succeeds with 99 only
                            // if the stored uid matches the transaction; otherwise it fails with
                            // 100.
                            if (uafRequest.equalsIgnoreCase(hash)) {
                                if (verifyUid(encUid, transaction, mCipher)) {
                                    fidoListener.authenticationSucceeded("{\"statusCode\":99}");
                                } else {
                                    fidoListener.authenticationFailed(100, "{\"DESCRIPTION\":\"fcode not verify\"}");
                                }
                            } else {
                                // A non-registration request must pass the uid check before
                                // UAFClient runs.
                                if (encType != Cipher.ENCRYPT_MODE) {
                                    if (!verifyUid(encUid, transaction, mCipher)) {
                                        fidoListener.authenticationFailed(100, "{\"DESCRIPTION\":\"fcode not verify\"}");
                                        return;
                                    }
                                }

                                // Same mapping as the fingerprint path, except that codes 6 and
                                // 255 get no description text here.
                                mUAFClient.initialize(new UAFClient.FidoEventListener() {
                                    @Override
                                    public void onReceivedEvent(Activity fidoActivity, String result) {
                                        if (result.contains("statusCode")) {
                                            int error_code = 255;
                                            String description;

                                            try {
                                                JSONObject jsonObject = new JSONObject(result);
                                                int statusCode = jsonObject.getInt("statusCode");
                                                description = "";

                                                // Status codes 1 and 2 are reported with code 255
                                                if (statusCode == 0) {
                                                    fidoListener.authenticationSucceeded(result);
                                                    return;
                                                } else if (statusCode == 1) {
                                                    description = "{\"DESCRIPTION\":\"Error_1\"}";
                                                } else if (statusCode == 2) {
                                                    description = "{\"DESCRIPTION\":\"Error_2\"}";
                                                } else {
                                                    error_code = statusCode;
                                                }

                                                fidoListener.authenticationFailed(error_code, description);
                                            } catch (JSONException e) {
                                                fidoListener.authenticationFailed(error_code, result);
                                            }
                                        } else {
                                            fidoListener.authenticationSucceeded(result);
                                        }
                                    }
                                }, mContext, mCipher, activity, username, tmpUaf, transaction, hash);
                            }
                        }
                    }
                }
            }
        } catch (Exception ignored) {
            // Any exception not handled above, such as a JSON error in the request, is reported as
            // 255 with description "null".
            fidoListener.authenticationFailed(255, "{\"DESCRIPTION\":\"null\"}");
        }
    }
}
