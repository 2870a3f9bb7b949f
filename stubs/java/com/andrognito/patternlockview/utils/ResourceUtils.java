/*
 * Stand-in for PatternLockView's ResourceUtils (com.andrognito.patternlockview, not served by a registry here), with
 * the members that the app calls: a(context, color) the colour, b(context, dimen) the size in pixels; f.b_2 is the
 * same under the name PatternAuthActivity calls it by.
 */
package com.andrognito.patternlockview.utils;

import android.content.Context;

import androidx.core.content.ContextCompat;

public class ResourceUtils {

    public static int a(Context context, int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    public static float b(Context context, int dimenRes) {
        return context.getResources().getDimension(dimenRes);
    }
}
