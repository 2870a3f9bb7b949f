package com.teltevio.talsalin.libstonepass_sdk.db;

/**
 * One registered authenticator: uid is the keystore-encrypted salted hash of the user's secret, iv the IV of that
 * encryption, counter the signature counter.
 */
public class AuthRecord {
    public String type;
    public String uid;
    public String aaid;
    public String username;
    public String appId;
    public String salt;
    public String iv;
    public int counter;
}
