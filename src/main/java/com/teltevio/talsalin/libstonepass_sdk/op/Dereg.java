package com.teltevio.talsalin.libstonepass_sdk.op;

import android.content.Context;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UAF deregistration on the client side: picks this authenticator's entries out of the DeregistrationRequest and makes
 * the authenticator's Deregister request; the server expects no answer.
 */
public class Dereg {
    private final String aaid;

    public Dereg(Context context, Cipher cipher, String messageID, int typeCode) {
        this.aaid = "0042#020" + typeCode;
    }

    /** The Deregister request with the key IDs named for this AAID ("" is all), "" when the message names none. */
    public String handleDeregIn(String message) {
        try {
            JSONObject request = new JSONArray(message).getJSONObject(0);
            JSONArray authenticators = request.getJSONArray("authenticators");
            JSONArray keyIDs = new JSONArray();
            for (int i = 0; i < authenticators.length(); i++) {
                JSONObject a = authenticators.getJSONObject(i);
                if (aaid.equals(a.optString("aaid")) || a.optString("aaid").isEmpty()) {
                    keyIDs.put(a.optString("keyID"));
                }
            }
            if (keyIDs.length() > 0) {
                JSONObject args = new JSONObject().put("appID", request.getJSONObject("header").getString("appID"))
                        .put("keyIDs", keyIDs);
                return new JSONObject().put("requestType", "Deregister").put("args", args).toString();
            }
        } catch (Exception ignored) {
        }
        return "";
    }
}
