/*
 * Routes one UAF protocol message to registration, authentication or deregistration for one of
 * four authenticator types, and reports every outcome to a FidoEventListener as a JSON string.
 * initialize must run first: it stores the listener, context and cipher, creates the executor and
 * builds the Reg, Auth and Dereg handlers for the type. It then calls processMessage, which goes
 * through prepareMessage to processOperation. There the quoted operation name in the message picks
 * a handler; its In method builds the request, the executor runs it, and its Out method, inside
 * the callback, turns the result into the reply. Failures before the executor runs are reported as
 * statusCode 5, 6 or 255.
 */
package com.teltevio.talsalin.libstonepass_sdk.ssInterface;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import com.teltevio.talsalin.libstonepass_sdk.crypto.HashUtil;
import com.teltevio.talsalin.libstonepass_sdk.crypto.KeyManager;
import com.teltevio.talsalin.libstonepass_sdk.db.AuthDatabase;
import com.teltevio.talsalin.libstonepass_sdk.op.Auth;
import com.teltevio.talsalin.libstonepass_sdk.op.Dereg;
import com.teltevio.talsalin.libstonepass_sdk.op.Reg;
import com.teltevio.talsalin.libstonepass_sdk.uaf.AsyncExecutor;
import com.teltevio.talsalin.libstonepass_sdk.utils.Utils;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class UAFClient {
    private static final String TAG;
    /**
     * The markers include the double quotes, so they match a JSON string value exactly;
     * "\"Dereg\"" never matches the Reg marker because the character before R is e, not a quote.
     */
    private String regMarker = "\"Reg\"";
    private String authMarker = "\"Auth\"";
    private String deregMarker = "\"Dereg\"";
    /**
     * The three handlers stay null until initialize picks a type, so processOperation depends on
     * initialize having run.
     */
    private Reg regOperation = null;
    private Auth authOperation = null;
    private Dereg deregOperation = null;
    /**
     * The listener, executor and cipher are also read from inside the async callbacks, after
     * processOperation has returned.
     */
    private FidoEventListener eventListener = null;
    private AsyncExecutor asyncExecutor = null;
    private Context context = null;
    private Cipher cipher = null;

    static {
        TAG = "UAFClient";
    }

    /**
     * A message wrapped in an envelope with a uafProtocolMessage key is replaced by its inner
     * protocol message before dispatch; s is passed on as the lastUri given to the Reg and Auth
     * handlers.
     */
    private void prepareMessage(final Activity callingActivity, final String messageID, String message, String s, String uid, String type) {
        if (message.contains("uafProtocolMessage")) {
            message = Utils.extract(message);
        }

        this.processOperation(callingActivity, messageID, message, s, uid, type);
    }

    /**
     * The entry point used by initialize; it always passes an empty lastUri.
     */
    void processMessage(final Activity callingActivity, final String messageID, String message, String uid, String type) {
        prepareMessage(callingActivity, messageID, message, "", uid, type);
    }

    protected void processOperation(final Activity callingActivity, final String messageID, String message, final String lastUri, String uid, String type) {
        String javascriptMsg = "";
        String keyID = "";
        String aaid = "";
        // Single quotes are turned into double quotes so the double-quoted markers also match
        // payloads written with single quotes, e.g. {'op':'Reg'} becomes {"op":"Reg"}, which
        // contains "\"Reg\"".
        message = message.replace("'", "\"");
        // A null or empty uid skips all dispatch and reports statusCode 5 at the end.
        if (uid != null && uid.length() >= 1) {
            // The type, compared ignoring case, selects the aaid and keyID suffix; through
            // initialize it is always one of these four, because other types return there earlier.
            if (type.equalsIgnoreCase("FINGERPRINT")) {
                keyID = messageID + "0201";
                aaid = "0042#0201";
            } else if (type.equalsIgnoreCase("FACE")) {
                keyID = messageID + "0202";
                aaid = "0042#0202";
            } else if (type.equalsIgnoreCase("PATTERN")) {
                keyID = messageID + "0203";
                aaid = "0042#0203";
            } else if (type.equalsIgnoreCase("PINCODE")) {
                keyID = messageID + "0204";
                aaid = "0042#0204";
            }


            if (message.contains(this.regMarker)) {
                // A uid equal to the authenticator type means the uid is derived from the device key
                if (type.equalsIgnoreCase(uid)) {
                    // The uid becomes the SHA-1 hex of the device public key, Base64-encoded with
                    // flags 11 (URL_SAFE, NO_WRAP, NO_PADDING), so it carries no newline or
                    // padding; the aaid is saved under messageID, and a database failure is only
                    // logged, so registration continues.
                    uid = Base64.encodeToString(HashUtil.sha1Hex(KeyManager.getPublicKey()).getBytes(), 11);
                    try {
                        AuthDatabase instance = AuthDatabase.getInstance(context);
                        instance.saveAaid(instance.getReadableDatabase(), messageID, aaid);
                    } catch (Exception e) {
                        Log.d(TAG, "[parseMessage][REG][e] " + e.getMessage());
                    }
                }
                if (uid != null && uid.length() >= 1) {
                    // A null or empty request from handleRegIn is reported as statusCode 255
                    // instead of being run.
                    String registrationRequests = this.regOperation.handleRegIn(message, lastUri);
                    try {
                        if (registrationRequests != null && registrationRequests.length() >= 1) {
                            // The executor runs the request with the cipher, uid, messageID and
                            // type; if handleRegOut throws on the result, the raw result is
                            // forwarded instead, so the listener gets a reply in both cases.
                            asyncExecutor.execute(new AsyncExecutor.Callback() {
                                @Override
                                public void onResult(Activity callingActivity, String uri, String result) {
                                    try {
                                        String regResult = regOperation.handleRegOut(result);
                                        eventListener.onReceivedEvent(callingActivity, regResult);
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                        eventListener.onReceivedEvent(callingActivity, result);
                                    }
                                }
                            }, callingActivity, cipher, uid, messageID, registrationRequests, type);
                        } else {
                            this.eventListener.onReceivedEvent(callingActivity, "{\"statusCode\":255}");
                            Log.d(TAG, "[REG] MSG");
                        }
                    } catch (Exception e) {
                        this.eventListener.onReceivedEvent(callingActivity, "{\"statusCode\":255}");
                        Log.d(TAG, "[REG] MSG");
                    }
                } else {
                    // The registration, authentication and deregistration branches each report
                    // statusCode 6 when the uid is empty.
                    this.eventListener.onReceivedEvent(callingActivity, "{\"statusCode\":6}");
                    Log.d(TAG, "[REG] UID");
                }
            } else if (message.contains(this.authMarker)) {
                if (uid != null && uid.length() >= 1) {
                    javascriptMsg = this.authOperation.handleAuthIn(message, lastUri);
                    try {
                        if (javascriptMsg != null && javascriptMsg.length() >= 1) {
                            // handleAuthIn signals a policy mismatch with the text policy_failed,
                            // compared ignoring case; it is reported as 255 with that errorString
                            // and nothing is executed.
                            if (javascriptMsg.equalsIgnoreCase("policy_failed")) {
                                this.eventListener.onReceivedEvent(callingActivity, "{\"statusCode\":255,\"errorString\":\"policy_failed\"}");
                            } else {
                                asyncExecutor.execute(new AsyncExecutor.Callback() {
                                    @Override
                                    public void onResult(Activity callingActivity, String uri, String result) {
                                        try {
                                            String authResult = authOperation.handleAuthOut(result);
                                            // The converted result must be a JSON object; USERNAME
                                            // is set to messageID, and if parsing fails the raw
                                            // result is sent instead.
                                            JSONObject jsonresult = new JSONObject(authResult);
                                            jsonresult.put("USERNAME", messageID);
                                            eventListener.onReceivedEvent(callingActivity, jsonresult.toString());
                                        } catch (Exception e) {
                                            e.getStackTrace();
                                            eventListener.onReceivedEvent(callingActivity, result);
                                        }
                                    }
                                }, callingActivity, cipher, uid, messageID, javascriptMsg, type);
                            }
                        } else {
                            // An empty or null authentication request is reported as 255 with
                            // errorString msg_null, unlike the registration and deregistration
                            // branches, which send no errorString.
                            this.eventListener.onReceivedEvent(callingActivity, "{\"statusCode\":255,\"errorString\":\"msg_null\"}");
                        }
                    } catch (Exception e) {
                        this.eventListener.onReceivedEvent(callingActivity, "{\"statusCode\":255}");
                        Log.d(TAG, "[AUTH] MSG");
                    }
                } else {
                    this.eventListener.onReceivedEvent(callingActivity, "{\"statusCode\":6}");
                    Log.d(TAG, "[AUTH] UID");
                }
            } else if (message.contains(this.deregMarker)) {
                if (uid != null && uid.length() >= 1) {
                    // Deregistration takes no lastUri, and its result reaches the listener
                    // unchanged on both callback paths.
                    javascriptMsg = this.deregOperation.handleDeregIn(message);
                    try {
                        if (javascriptMsg != null && javascriptMsg.length() >= 1) {
                            asyncExecutor.execute(new AsyncExecutor.Callback() {
                                @Override
                                public void onResult(Activity callingActivity, String uri, String result) {
                                    try {
                                        eventListener.onReceivedEvent(callingActivity, result);
                                    } catch (Exception e) {
                                        e.getStackTrace();
                                        eventListener.onReceivedEvent(callingActivity, result);
                                    }
                                }
                            }, callingActivity, cipher, uid, messageID, javascriptMsg, type);
                        } else {
                            this.eventListener.onReceivedEvent(callingActivity, "{\"statusCode\":255}");
                            Log.d(TAG, "[DEREG] MSG");
                        }
                    } catch (Exception e) {
                        this.eventListener.onReceivedEvent(callingActivity, "{\"statusCode\":255}");
                        Log.d(TAG, "[DEREG] MSG");
                    }
                } else {
                    this.eventListener.onReceivedEvent(callingActivity, "{\"statusCode\":6}");
                    Log.d(TAG, "[DEREG] UID");
                }
            } else {
                // A message that contains none of the three quoted markers is reported as
                // statusCode 6.
                Log.d(TAG, "[OP] NOT SET");
                this.eventListener.onReceivedEvent(callingActivity, "{\"statusCode\":6}");
            }
        } else {
            this.eventListener.onReceivedEvent(callingActivity, "{\"statusCode\":5}");
        }

    }

    /**
     * Each call replaces the listener, context, cipher and executor, and builds new handlers. The
     * type, matched ignoring case, maps to an index passed to all three handlers, e.g. "face"
     * gives 2. The message is then processed at once.
     */
    public void initialize(FidoEventListener listener, Context context, Cipher cipher, Activity callingActivity, String messageID, String message, String uid, String type) {
        this.eventListener = listener;
        this.context = context;
        this.cipher = cipher;
        this.asyncExecutor = new AsyncExecutor();
        if (type.equalsIgnoreCase("FINGERPRINT")) {
            this.regOperation = new Reg(context, cipher, messageID, 1);
            this.authOperation = new Auth(context, cipher, messageID, 1);
            this.deregOperation = new Dereg(context, cipher, messageID, 1);
        } else if (type.equalsIgnoreCase("FACE")) {
            this.regOperation = new Reg(context, cipher, messageID, 2);
            this.authOperation = new Auth(context, cipher, messageID, 2);
            this.deregOperation = new Dereg(context, cipher, messageID, 2);
        } else if (type.equalsIgnoreCase("PATTERN")) {
            this.regOperation = new Reg(context, cipher, messageID, 3);
            this.authOperation = new Auth(context, cipher, messageID, 3);
            this.deregOperation = new Dereg(context, cipher, messageID, 3);
        } else if (type.equalsIgnoreCase("PINCODE")) {
            this.regOperation = new Reg(context, cipher, messageID, 4);
            this.authOperation = new Auth(context, cipher, messageID, 4);
            this.deregOperation = new Dereg(context, cipher, messageID, 4);
        } else {
            // An unrecognised type reports 255 and leaves the handlers unset, so the message is
            // not passed on.
            this.eventListener.onReceivedEvent(callingActivity, "{\"statusCode\":255}");
            return;
        }

        // Dispatch happens only after every handler is built, since processOperation calls them
        // directly.
        this.processMessage(callingActivity, messageID, message, uid, type);
    }

    @Keep
    public interface FidoEventListener {
        void onReceivedEvent(final Activity callingActivity, String msg);
    }
}
