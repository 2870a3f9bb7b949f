/*
 * Static license flag: checkLicense verifies the code for this app's package, returning 0 and
 * setting it true, or 1 and false.
 */
package app.keypad;

import android.content.Context;
import app.activation.ui.ActivationUtil;

public class LicenseCheck {
	private static boolean licensed = false;

	public static boolean isLicensed() {
		return licensed;
	}

	public static int checkLicense(Context context, String code) {
		if (ActivationUtil.verifyCode("KEYPAD:" + context.getPackageName(), code) == false) {
			licensed = false;
			return 1;
		}
		licensed = true;
		return 0;
	}
}
