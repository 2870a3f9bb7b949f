/*
 * Stand-in for PatternLockView's PatternLockUtils (com.andrognito.patternlockview, not served by a registry here),
 * under the name PatternAuthActivity calls it by: utils.PatternLockUtils itself, whose a(view, dots) it inherits.
 */
package com.andrognito.patternlockview.f;

import com.andrognito.patternlockview.utils.PatternLockUtils;

public class a_2 extends PatternLockUtils {
}
