/*
 * Stand-in for PatternLockView's listener (com.andrognito.patternlockview, not served by a registry here), under the
 * name PatternAuthActivity calls it by, with the dots as PatternLockView.f: a() started, d(dots) a dot added,
 * c(dots) the pattern done, b() cleared. PatternLockView.h(a_2) hears it through a PatternLockViewListener.
 */
package com.andrognito.patternlockview.e;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface a_2 {
    void a();

    void d(List<PatternLockView.f> progressPattern);

    void c(List<PatternLockView.f> pattern);

    void b();
}
