/*
 * Lazily created singleton exposing native methods; the static block loads the native library
 * named in loadLibrary when the class is first initialized, so its methods work only where that
 * library can be loaded.
 */
package com.aldetor.velneren.android.client;

public class NDK
{
    protected static NDK instance = null;

    protected NDK()
    {
    }

    public static NDK getInstance()
    {
        if (instance != null)
            return instance;

        instance = new NDK();
        return instance;
    }

    public native int initHash(String resPath);

    public native int setClientRes(String appPath);

    public native int setVerifyServer();

    public native byte[] getError();

    public native byte[] genClientValue(String serviceDomainUrl, String Service_Id, String publicKeys, String userAgent, String deviceId);

    public native int isRP();

    static
    {
        System.loadLibrary("VelneRenToolkit4.2.0.3");
    }
}
