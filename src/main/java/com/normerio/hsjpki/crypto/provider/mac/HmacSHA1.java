package com.normerio.hsjpki.crypto.provider.mac;

import com.normerio.hsjpki.crypto.provider.md.SHA1;

/**
 * HMAC with SHA-1 (RFC 2104), the provider's "HmacSHA".
 */
public class HmacSHA1 extends Hmac {

    public HmacSHA1() {
        super(new SHA1());
    }
}
