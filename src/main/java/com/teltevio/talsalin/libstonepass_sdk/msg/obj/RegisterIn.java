package com.teltevio.talsalin.libstonepass_sdk.msg.obj;

/** ASM Register request arguments. */
public class RegisterIn {
    public String appID;
    public String username;
    public String finalChallenge;
}
