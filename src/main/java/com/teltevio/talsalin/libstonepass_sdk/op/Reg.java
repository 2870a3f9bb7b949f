package com.teltevio.talsalin.libstonepass_sdk.op;

import android.content.Context;
import android.util.Base64;

import com.teltevio.talsalin.libstonepass_sdk.msg.RegistrationRequest;
import com.teltevio.talsalin.libstonepass_sdk.utils.Utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UAF registration on the client side: turns the server's RegistrationRequest into the authenticator's Register
 * request, and the authenticator's answer into the RegistrationResponse for the server.
 */
public class Reg {
    final Context context;
    final String username;
    final String aaid;
    JSONObject header;
    String fcParams;

    /** typeCode 1 to 4: FINGERPRINT, FACE, PATTERN, PINCODE (AAIDs 0042#0201 to 0042#0204). */
    public Reg(Context context, Cipher cipher, String messageID, int typeCode) {
        this.context = context;
        this.username = messageID;
        this.aaid = "0042#020" + typeCode;
    }

    public String handleRegIn(String message, String lastUri) {
        RegistrationRequest[] requests = Utils.loadFromJsonregistrationRequests(message);
        if (requests == null || requests.length == 0) {
            return "";
        }
        try {
            header = requests[0].header;
            fcParams = finalChallengeParams(context, header.getString("appID"), requests[0].challenge);
            JSONObject args = new JSONObject().put("appID", header.getString("appID")).put("username", username)
                    .put("finalChallenge", fcParams);
            return new JSONObject().put("requestType", "Register").put("args", args).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The server's RegistrationResponse in a UAF message; an authenticator error is passed on as it is. */
    public String handleRegOut(String result) throws Exception {
        return response(header, fcParams, result);
    }

    /** FinalChallengeParams (appID, challenge, facetID, channel binding) as Base64url JSON. */
    static String finalChallengeParams(Context context, String appID, String challenge) throws Exception {
        JSONObject fc = new JSONObject().put("appID", appID).put("challenge", challenge).put("channelBinding", new JSONObject());
        try {
            fc.put("facetID", Utils.getFacetId(context));
        } catch (RuntimeException e) {
            // no signing certificate to name the facet by
        }
        return Base64.encodeToString(fc.toString().getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    static String response(JSONObject header, String fcParams, String result) throws Exception {
        JSONObject asm = new JSONObject(result);
        if (asm.getInt("statusCode") != 0) {
            return result;
        }
        JSONObject data = asm.getJSONObject("responseData");
        JSONObject assertion = new JSONObject().put("assertionScheme", data.getString("assertionScheme"))
                .put("assertion", data.getString("assertion"));
        JSONObject response = new JSONObject().put("header", header).put("fcParams", fcParams)
                .put("assertions", new JSONArray().put(assertion));
        return new JSONObject().put("uafProtocolMessage", new JSONArray().put(response).toString()).toString();
    }
}
