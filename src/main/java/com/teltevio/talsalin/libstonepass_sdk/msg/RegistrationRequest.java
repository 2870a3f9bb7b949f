package com.teltevio.talsalin.libstonepass_sdk.msg;

import org.json.JSONObject;

/**
 * UAF RegistrationRequest: the operation header, the server's challenge, the user name and the policy.
 */
public class RegistrationRequest {
    public JSONObject header;
    public String challenge;
    public String username;
    public JSONObject policy;
}
