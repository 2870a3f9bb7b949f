/*
 * Stand-in for PatternLockView's PatternLockUtils (com.andrognito.patternlockview, not served by a registry here),
 * with the member that the app calls; f.a_2 is the same under the name PatternAuthActivity calls it by.
 */
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    /** The pattern as the dots' numbers, row by row from 0: e.g. "0124" on a 3x3 grid. */
    public static String a(PatternLockView view, List<? extends PatternLockView.f> pattern) {
        if (pattern == null) return "";
        StringBuilder sb = new StringBuilder();
        for (PatternLockView.f dot : pattern) {
            sb.append(dot.getRow() * view.getDotCount() + dot.getColumn());
        }
        return sb.toString();
    }
}
