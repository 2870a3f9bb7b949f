package com.teltevio.talsalin.libstonepass_sdk.msg.obj;

/** ASM Register response: the registration assertion (Base64url) and its scheme. */
public class RegisterOut {
    public String assertion;
    public String assertionScheme;
}
