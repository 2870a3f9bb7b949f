package com.teltevio.talsalin.libstonepass_sdk.op;

import android.content.Context;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UAF authentication on the client side: checks that the server's policy accepts this authenticator, turns the
 * AuthenticationRequest into the authenticator's Authenticate request (with the key IDs the policy names and the
 * transaction text), and the answer into the AuthenticationResponse.
 */
public class Auth extends Reg {

    public Auth(Context context, Cipher cipher, String messageID, int typeCode) {
        super(context, cipher, messageID, typeCode);
    }

    /** The Authenticate request, "policy_failed" when the policy accepts no key of this AAID, "" on a bad message. */
    public String handleAuthIn(String message, String lastUri) {
        try {
            JSONObject request = new JSONArray(message).getJSONObject(0);
            JSONArray keyIDs = null;
            JSONArray accepted = request.getJSONObject("policy").getJSONArray("accepted");
            for (int i = 0; i < accepted.length() && keyIDs == null; i++) {
                JSONObject criteria = accepted.getJSONArray(i).getJSONObject(0);
                JSONArray aaids = criteria.optJSONArray("aaid");
                if (aaids != null && aaids.toString().contains("\"" + aaid + "\"")) {
                    keyIDs = criteria.optJSONArray("keyIDs");
                    keyIDs = keyIDs == null ? new JSONArray() : keyIDs;
                }
            }
            if (keyIDs == null) {
                return "policy_failed";
            }
            header = request.getJSONObject("header");
            fcParams = finalChallengeParams(context, header.getString("appID"), request.getString("challenge"));
            JSONObject args = new JSONObject().put("appID", header.getString("appID")).put("finalChallenge", fcParams)
                    .put("keyIDs", keyIDs);
            JSONArray transaction = request.optJSONArray("transaction");
            if (transaction != null && transaction.length() > 0) {
                args.put("transaction", transaction.getJSONObject(0).getString("content"));
            }
            return new JSONObject().put("requestType", "Authenticate").put("args", args).toString();
        } catch (Exception e) {
            return "";
        }
    }

    public String handleAuthOut(String result) throws Exception {
        return response(header, fcParams, result);
    }
}
