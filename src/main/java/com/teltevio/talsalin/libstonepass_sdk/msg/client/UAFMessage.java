/*
 * Parses UAF client messages from JSON text into this object's public fields, with one load method
 * for each part. loadFromJsonregistrationRequests accepts either the envelope, which it opens
 * through loadFromJson, or the bare protocol-message array. When a required member is missing, the
 * org.json getters throw, and every method passes that exception to its caller.
 */
package com.teltevio.talsalin.libstonepass_sdk.msg.client;

import com.teltevio.talsalin.libstonepass_sdk.msg.ChannelBinding;
import com.teltevio.talsalin.libstonepass_sdk.msg.RegistrationRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * UAF client message: {"uafProtocolMessage": "[...]"} around the protocol message, with what is read out of it.
 */
public class UAFMessage {
    public String uafProtocolMessage;
    public ChannelBinding channelBinding;
    public RegistrationRequest[] registrationRequests;

    public void loadFromJson(String json) throws Exception {
        uafProtocolMessage = new JSONObject(json).getString("uafProtocolMessage");
    }

    public void loadFromJsonChannelBinding(String json) throws Exception {
        // A missing channelBinding object throws here, before the field is replaced.
        JSONObject cb = new JSONObject(json).getJSONObject("channelBinding");
        channelBinding = new ChannelBinding();
        // optString with a null fallback leaves each absent member as null rather than "".
        channelBinding.serverEndPoint = cb.optString("serverEndPoint", null);
        channelBinding.tlsServerCertificate = cb.optString("tlsServerCertificate", null);
        channelBinding.tlsUnique = cb.optString("tlsUnique", null);
        channelBinding.cid_pubkey = cb.optString("cid_pubkey", null);
    }

    /** Reads the protocol message (bare or in its envelope) as registration requests. */
    public void loadFromJsonregistrationRequests(String json) throws Exception {
        // This is a plain substring test on the text. Any input containing that word is opened as
        // an envelope first, and then the inner string is parsed.
        if (json.contains("uafProtocolMessage")) {
            loadFromJson(json);
            json = uafProtocolMessage;
        }
        JSONArray array = new JSONArray(json);
        // The array is assigned before the loop, so a request missing its header or challenge
        // throws and leaves that slot and all later slots null.
        registrationRequests = new RegistrationRequest[array.length()];
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            RegistrationRequest r = new RegistrationRequest();
            r.header = o.getJSONObject("header");
            r.challenge = o.getString("challenge");
            // An absent username becomes "", and an absent policy becomes null.
            r.username = o.optString("username");
            r.policy = o.optJSONObject("policy");
            registrationRequests[i] = r;
        }
    }
}
