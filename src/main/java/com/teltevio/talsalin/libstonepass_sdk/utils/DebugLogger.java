package com.teltevio.talsalin.libstonepass_sdk.utils;

import android.util.Log;

/** The SDK's debug log. */
public class DebugLogger {
    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
