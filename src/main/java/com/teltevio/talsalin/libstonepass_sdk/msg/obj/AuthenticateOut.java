package com.teltevio.talsalin.libstonepass_sdk.msg.obj;

/** ASM Authenticate response: the signed assertion (Base64url) and its scheme. */
public class AuthenticateOut {
    public String assertion;
    public String assertionScheme;
}
