package com.teltevio.talsalin.libstonepass_sdk;

import android.util.Base64;

/** Key bytes and signatures as UAF carries them: Base64url without padding. */
public class PublicKeyCodec {
    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }
}
