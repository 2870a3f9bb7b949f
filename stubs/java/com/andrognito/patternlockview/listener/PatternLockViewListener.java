/*
 * Stand-in for PatternLockView's listener (com.andrognito.patternlockview, not served by a registry here), with the
 * members that the app calls: onStarted, onProgress(dots) a dot added, onComplete(dots) the pattern done, onCleared.
 */
package com.andrognito.patternlockview.listener;

import com.andrognito.patternlockview.PatternLockView;

import java.util.List;

public interface PatternLockViewListener {
    void onStarted();

    void onProgress(List<PatternLockView.Dot> progressPattern);

    void onComplete(List<PatternLockView.Dot> pattern);

    void onCleared();
}
