/*
 * Stand-in for PatternLockView's listener (com.andrognito.patternlockview, not served by a registry here), with the
 * members that the app calls: a() started, d(dots) a dot added, c(dots) the pattern done, b() cleared.
 */
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {
    void a();

    void d(List<PatternLockView.Dot> progressPattern);

    void c(List<PatternLockView.Dot> pattern);

    void b();
}
