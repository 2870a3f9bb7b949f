/*
 * Stand-in for PatternLockView's ResourceUtils (com.andrognito.patternlockview, not served by a registry here), with
 * the members that the app calls: getColor(context, color) the colour, getDimensionInPx(context, dimen) the size in
 * pixels.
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
