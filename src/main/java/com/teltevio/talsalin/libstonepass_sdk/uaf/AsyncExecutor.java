/*
 * Runs one ASM request on a background thread and returns the JSON answer on the UI thread.
 * execute stores the request data on the Callback and picks the AAID and type from the type name.
 * setCallback then triggers onAuthSuccess, whose default calls run, which calls process off the
 * main thread and posts onResult back through the activity. process parses the request and
 * dispatches to register, authenticate or deregister, each of which finds the user's record by
 * user name plus getAaid(), so execute must set aaid before any of them runs.
 */
package com.teltevio.talsalin.libstonepass_sdk.uaf;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.util.Log;

import com.teltevio.talsalin.libstonepass_sdk.crypto.HashUtil;
import com.teltevio.talsalin.libstonepass_sdk.crypto.KeyManager;
import com.teltevio.talsalin.libstonepass_sdk.crypto.KeyUtil;
import com.teltevio.talsalin.libstonepass_sdk.db.AuthDatabase;
import com.teltevio.talsalin.libstonepass_sdk.db.AuthRecord;
import com.teltevio.talsalin.libstonepass_sdk.msg.obj.AuthenticateIn;
import com.teltevio.talsalin.libstonepass_sdk.msg.obj.AuthenticateOut;
import com.teltevio.talsalin.libstonepass_sdk.msg.obj.RegisterIn;
import com.teltevio.talsalin.libstonepass_sdk.msg.obj.RegisterOut;
import com.teltevio.talsalin.libstonepass_sdk.op.processor.AuthenticationRequestProcessor;
import com.teltevio.talsalin.libstonepass_sdk.op.processor.RegistrationRequestProcessor;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The authenticator side (ASM) of one UAF operation: takes an ASM request ({"requestType": "Register" |
 * "Authenticate" | "Deregister", "args": {...}}), runs it off the main thread with the authenticator of the type
 * (the PIN one is UafManager; this class serves the others, with the AAID of the type), and hands the ASM response
 * ({"statusCode": 0 with "responseData", or 1 on an error}) to the callback on the activity's main thread.
 */
public class AsyncExecutor {
    private static final String TAG = "AsyncExecutor";
    /**
     * Set by execute and kept between calls. A type that matches no known name leaves the previous
     * call's AAID and type in place. With the initial empty value, substring(5) in register and
     * deregister throws, which process reports as statusCode 1.
     */
    private String aaid = "";
    private String type = "";

    /** Gets the result of an operation; onAuthSuccess is told the authenticator that will run it. */
    public abstract static class Callback {
        private Activity activity;
        private Cipher cipher;
        private String uid;
        private String username;
        private String request;
        private String type;

        public abstract void onResult(Activity activity, String uri, String result);

        public void onAuthSuccess(AsyncExecutor executor) {
            executor.run(this);
        }
    }

    /**
     * messageID is stored as the callback's username, and process passes it on as the user name
     * for authenticate and deregister.
     */
    public void execute(Callback callback, Activity activity, Cipher cipher, String uid, String messageID, String request, String type) {
        callback.activity = activity;
        callback.cipher = cipher;
        callback.uid = uid;
        callback.username = messageID;
        callback.request = request;
        callback.type = type;
        String[] types = {"FINGERPRINT", "FACE", "PATTERN", "PINCODE"};
        for (int i = 0; i < types.length; i++) {
            if (types[i].equalsIgnoreCase(type)) {
                // The index gives the AAID: FACE is index 1, so aaid becomes "0042#0202" and type
                // becomes "face".
                aaid = "0042#020" + (i + 1);
                this.type = types[i].toLowerCase();
            }
        }
        // Only PINCODE is handed to UafManager's shared instance; the other types run on this
        // executor with the AAID set just above.
        AsyncExecutor authenticator = "PINCODE".equalsIgnoreCase(type) ? UafManager.getInstance() : this;
        authenticator.setCallback(callback);
    }

    public void setCallback(Callback callback) {
        // With the default onAuthSuccess this goes straight to run; a Callback subclass that
        // overrides onAuthSuccess decides whether and when the operation starts.
        callback.onAuthSuccess(this);
    }

    private void run(final Callback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String result = process(callback);
                // onResult is delivered on the UI thread of the callback's activity, with an empty
                // uri.
                callback.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(callback.activity, "", result);
                    }
                });
            }
        }, TAG).start();
    }

    private String process(Callback callback) {
        try {
            JSONObject request = new JSONObject(callback.request);
            JSONObject args = request.getJSONObject("args");
            Context context = callback.activity.getApplicationContext();
            // A uid equal to the type (fingerprint) stands for the uid derived from the device key, as at registration
            String secret = callback.uid.equalsIgnoreCase(callback.type)
                    ? Base64.encodeToString(HashUtil.sha1Hex(KeyManager.getPublicKey()).getBytes(), 11) : callback.uid;
            // statusCode 0 is set up front. Deregister keeps this answer with no responseData,
            // while any exception below replaces it with statusCode 1.
            JSONObject response = new JSONObject().put("statusCode", 0);
            String requestType = request.getString("requestType");
            if (requestType.equals("Register")) {
                RegisterIn in = new RegisterIn();
                in.appID = args.getString("appID");
                in.username = args.getString("username");
                in.finalChallenge = args.getString("finalChallenge");
                RegisterOut out = register(context, callback.cipher, secret, in);
                response.put("responseData", new JSONObject().put("assertionScheme", out.assertionScheme).put("assertion", out.assertion));
            } else if (requestType.equals("Authenticate")) {
                AuthenticateIn in = new AuthenticateIn();
                in.appID = args.getString("appID");
                in.finalChallenge = args.getString("finalChallenge");
                in.transaction = args.optString("transaction", null);
                // keyIDs is optional: without it the array is empty, and transaction defaults to
                // null.
                JSONArray keyIDs = args.optJSONArray("keyIDs");
                in.keyIDs = new String[keyIDs == null ? 0 : keyIDs.length()];
                for (int i = 0; i < in.keyIDs.length; i++) {
                    in.keyIDs[i] = keyIDs.getString(i);
                }
                // as UafManager's callerPkg: the records are kept under the user's name
                AuthenticateOut out = authenticate(context, callback.cipher, secret, callback.username, in);
                response.put("responseData", new JSONObject().put("assertionScheme", out.assertionScheme).put("assertion", out.assertion));
            } else if (requestType.equals("Deregister")) {
                // keyIDs is passed as the array's JSON text, which deregister searches for quoted
                // IDs.
                deregister(context, secret, callback.username, args.getJSONArray("keyIDs").toString());
            } else {
                // An unknown requestType gets the same answer as a failure.
                return "{\"statusCode\":1}";
            }
            return response.toString();
        } catch (Exception e) {
            Log.d(TAG, "[process][e] " + e);
            return "{\"statusCode\":1}";
        }
    }

    /** Removes the user's record and key pair for this AAID when keyIDs (a JSON array) names its key or "" (all keys). */
    private void deregister(Context context, String secret, String username, String keyIDs) throws Exception {
        AuthDatabase authDatabase = AuthDatabase.getInstance(context);
        SQLiteDatabase database = authDatabase.getReadableDatabase();
        String uid = authDatabase.findUid(database, username, getAaid());
        AuthRecord record = authDatabase.findRecord(database, uid);
        // The test is a substring match on the JSON text. [""] removes the record whatever its
        // key, while ["k1","k2"] removes it only if genKeyId(secret, salt) yields exactly k1 or
        // k2. With no record, nothing is removed.
        if (record != null && (keyIDs.contains("\"\"") || keyIDs.contains("\"" + UafManager.getInstance().genKeyId(secret, record.salt) + "\""))) {
            authDatabase.deleteRecord(database, uid);
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            // The alias ends with the AAID minus its first five characters, so "0042#0201" gives
            // "0201".
            keyStore.deleteEntry("teltevio_fido_" + username + getAaid().substring(5));
        }
    }

    /** Registers the user's secret: a record with its encrypted salted hash and a new signing key pair. */
    public RegisterOut register(Context context, Cipher cipher, String pin, RegisterIn regIn)
            throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        AuthDatabase authDatabase = AuthDatabase.getInstance(context);
        SQLiteDatabase database = authDatabase.getReadableDatabase();
        AuthRecord record = new AuthRecord();
        // The fresh salt feeds both genUid and genKeyId, and it is stored in the record so
        // deregister can recompute the same key ID later.
        record.salt = KeyManager.generateSalt();
        record.type = type;
        record.uid = UafManager.getInstance().genUid(pin, record.salt, cipher);
        record.aaid = getAaid();
        record.username = regIn.username;
        record.appId = regIn.appID;
        // The IV is read from the cipher after genUid has used it, and it is stored with the
        // record.
        record.iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        // The key ID is the URL-safe Base64 text from genKeyId, decoded to bytes for the
        // assertion; deregister compares against the same text form.
        byte[] keyId = Base64.decode(UafManager.getInstance().genKeyId(pin, record.salt), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
        KeyPair keyPair = KeyUtil.getOrCreateKeyPair(context, regIn.username + getAaid().substring(5));
        // The assertion is made before the old record is touched, so if it throws, the previous
        // registration stays in the database.
        RegisterOut regOut = new RegistrationRequestProcessor().processRequest(regIn, keyPair, keyId, this);
        String uid = authDatabase.findUid(database, regIn.username, getAaid());
        // A non-empty uid means the user already has a record for this AAID; it is removed so that
        // only the new one remains.
        if (uid.length() > 0) {
            authDatabase.deleteRecord(database, uid);
        }
        authDatabase.insertRecord(database, record);
        return regOut;
    }

    /** Checks the secret against the user's record, then signs the request with the user's key. */
    public AuthenticateOut authenticate(Context context, Cipher cipher, String pin, String username, AuthenticateIn authIn) {
        AuthDatabase authDatabase = AuthDatabase.getInstance(context);
        SQLiteDatabase database = authDatabase.getReadableDatabase();
        String uid = authDatabase.findUid(database, username, getAaid());
        AuthRecord record = authDatabase.findRecord(database, uid);
        // Both a missing record and a failed uid check end in an exception, which process reports
        // as statusCode 1.
        if (record == null || !UafManager.getInstance().verifyUid(uid, pin, cipher)) {
            throw new IllegalStateException("not verified");
        }
        return new AuthenticationRequestProcessor(context, cipher).processRequest(record, pin, authIn, getProtocol());
    }

    public String getAaid() {
        return aaid;
    }

    public String getProtocol() {
        return "UAFV1TLV";
    }

    public String getAssertionScheme() {
        return getProtocol();
    }
}
