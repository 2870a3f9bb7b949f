package com.teltevio.talsalin.libstonepass_sdk.msg.obj;

/** ASM Authenticate request arguments; keyIDs empty means any key of the authenticator. */
public class AuthenticateIn {
    public String appID;
    public String[] keyIDs;
    public String finalChallenge;
    public String transaction;
}
