/*
 * Builds a device identifier by prefixing the Android ANDROID_ID secure setting with "AND:".
 */
package kr.co.talsalin.easyauth.util;

import android.content.Context;
import android.provider.Settings;

public class DeviceIdProvider {
	
	public String getDeviceId(Context context){
		String deviceId = "AND:" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return deviceId;
	}
	
}
