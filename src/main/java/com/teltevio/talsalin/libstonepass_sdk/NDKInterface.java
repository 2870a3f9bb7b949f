/*
 * Java bindings to the "talsalin_android" native library, which is loaded once when the class is
 * initialised; every method is native and takes the caller's Context.
 */
package com.teltevio.talsalin.libstonepass_sdk;

import android.content.Context;

public class NDKInterface
{
    static
    {
        // If the library is missing, this throws UnsatisfiedLinkError and the class cannot be
        // used.
        System.loadLibrary("talsalin_android");
    }

    public native int SSInit(Context context, String appID);
    public native String SSSaveUserInfo(Context context, String userName, String aaid, String info);
    public native String SSGenerateAuthCodeData(Context context, String transaction, String hash, String authCode);
    public native String SSGetDUID(Context context);
    public native boolean SSTrustFacetID(Context context, String facetId, String appId);
    public native String TalsaLin(Context context, String info);

}
