/*
 * Reads, writes and removes string values in the app's private SharedPreferences file named
 * "pref"; mode 0 is MODE_PRIVATE.
 */
package com.teltevio.talsalin.libstonepass_sdk.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefs {
    public static String getPref(final Context context, String key) {
        context.getSharedPreferences("pref", 0);
        // A missing key yields an empty string, never null.
        return context.getSharedPreferences("pref", 0).getString(key, "");
    }

    public static void putPref(final Context context, String key, String value) {
        SharedPreferences.Editor editor = context.getSharedPreferences("pref", 0).edit();
        editor.putString(key, value);
        // commit writes synchronously before returning, so a following getPref sees the value.
        editor.commit();
    }

    public static void removePref(final Context context, String key) {
        context.getSharedPreferences("pref", 0);
        SharedPreferences prefs = context.getSharedPreferences("pref", 0);
        // Only a non-empty value is removed; a key that holds "" stays in the file.
        if (!prefs.getString(key, "").isEmpty()) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.remove(key);
            editor.commit();
        }
    }
}
