/*
 * Stand-in for PatternLockView's ResourceUtils (com.andrognito.patternlockview, not served by a registry here).
 */
package com.andrognito.patternlockview.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ResourceUtils {

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static float getDimensionInPx(Context context, int dimenRes) {
        return context.getResources().getDimension(dimenRes);
    }
}
