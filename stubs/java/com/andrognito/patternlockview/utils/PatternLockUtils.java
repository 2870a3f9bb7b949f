/*
 * Stand-in for PatternLockView's PatternLockUtils (com.andrognito.patternlockview, not served by a registry here),
 * with the member that the app calls.
 */
package com.andrognito.patternlockview.utils;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public class PatternLockUtils {

    /** The pattern as the dots' numbers, row by row from 0: e.g. "0124" on a 3x3 grid. */
    public static String patternToString(PatternLockView view, List<PatternLockView.Dot> pattern) {
        if (pattern == null) return "";
        StringBuilder sb = new StringBuilder();
        for (PatternLockView.Dot dot : pattern) {
            sb.append(dot.getRow() * view.getDotCount() + dot.getColumn());
        }
        return sb.toString();
    }
}
