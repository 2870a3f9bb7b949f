/*
 * Stand-in for PatternLockView's ResourceUtils (com.andrognito.patternlockview, not served by a registry here), under
 * the name PatternAuthActivity calls it by: utils.ResourceUtils itself, whose a(context, color) and b(context, dimen)
 * it inherits.
 */
package com.andrognito.patternlockview.f;

import com.andrognito.patternlockview.utils.ResourceUtils;

public class b_2 extends ResourceUtils {
}
