package com.teltevio.talsalin.libstonepass_sdk.msg;

/**
 * UAF ChannelBinding: what the client knows of the TLS channel to the server.
 */
public class ChannelBinding {
    public String serverEndPoint;
    public String tlsServerCertificate;
    public String tlsUnique;
    public String cid_pubkey;
}
