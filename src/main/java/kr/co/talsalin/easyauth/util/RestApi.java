package kr.co.talsalin.easyauth.util;

import android.content.Context;
import android.util.Log;

import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service's back end (https://auth.example/app/api/v2). Each call blocks until the answer is in, the request
 * itself running on a thread of its own (HttpUtil.*InSeparateThread), so the main thread may call it. The session
 * calls send the session cookie that Utils2.setCookie2 set. An answer is the server's JSON text, "" when none came.
 */
public class RestApi {
	private static final String TAG = RestApi.class.getSimpleName();

	private static final String API_URL = "https://auth.example/app/api/v2";
	private static final String JSON_HEADER = "Content-Type:application/json";

	private static String post(String path, JSONObject body) {
		return HttpUtil.postInSeparateThread(API_URL + path, JSON_HEADER, body.toString());
	}

	private static String getWithSession(String path) {
		String cookies = Utils2.getCookies();
		if (Utils2.isBlank(cookies)) {
			return "";
		}
		return HttpUtil.getInSeparateThread(API_URL + path, "Cookie:" + cookies);
	}

	/** The user's three keys, with this device's id and push token when a context is given. */
	private static JSONObject user(Context context, String oidKey, String sid, String userId) throws JSONException {
		JSONObject json = new JSONObject();
		json.put("OID_KEY", oidKey);
		json.put("SID", sid);
		json.put("USER_ID", userId);
		if (context != null) {
			json.put("DEVICE_ID", new DeviceIdProvider().getDeviceId(context));
			json.put("PUSH_TOKEN", AuthConstants.currentUserKey);
		}
		return json;
	}

	/** Checks an access token (push or deep link): {RESULT_CODE, MESSAGE, POLICY{..., IS_PUSH}}. */
	public static String accessTokenCheck(Context context, String accessToken) {
		try {
			JSONObject body = user(context, null, null, null);
			body.put("ACCESS_TOKEN", accessToken);
			return post("/token/check", body);
		} catch (JSONException e) {
			Log.e(TAG, "[accessTokenCheck] JSONException " + e.getMessage());
			return "";
		}
	}

	/** The user's state and policy: {RESULT_CODE, MESSAGE, POLICY}. */
	public static String getUsers(Context context, String oidKey, String sid, String userId) {
		try {
			return post("/users", user(context, oidKey, sid, userId));
		} catch (JSONException e) {
			Log.e(TAG, "[getUsers] JSONException " + e.getMessage());
			return "";
		}
	}

	public static void appFailLog(String sid, String userId, String deviceId, String message) {
		try {
			JSONObject body = user(null, null, sid, userId);
			body.put("DEVICE_ID", deviceId);
			body.put("MESSAGE", message);
			post("/log/fail", body);
		} catch (JSONException e) {
			Log.e(TAG, "[appFailLog] JSONException " + e.getMessage());
		}
	}

	/** Whether the registration session's user has had their identity confirmed. */
	public static boolean isHscnfrm() {
		try {
			String res = getWithSession("/session/hscnfrm");
			return !Utils2.isBlank(res) && new JSONObject(res).optBoolean("RESULT");
		} catch (JSONException e) {
			Log.e(TAG, "[isHscnfrm] JSONException " + e.getMessage());
			return false;
		}
	}

	/** Sets ("Y") or clears ("N") the user's lock-out flag. */
	public static void authFailRegister(String oidKey, String sid, String userId, String authFailYn) {
		try {
			JSONObject body = user(null, oidKey, sid, userId);
			body.put("AUTH_FAIL_YN", authFailYn);
			post("/auth/fail", body);
		} catch (JSONException e) {
			Log.e(TAG, "[authFailRegister] JSONException " + e.getMessage());
		}
	}

	/** Registers the mobile OTP whose serial the user was issued: {RESULT:boolean}. */
	public static String otpAuthReg(Context context, String authType, EasyAuthMemberVO policy, String actionType) {
		try {
			JSONObject body = user(context, policy.getOidKey(), policy.getSid(), policy.getUserId());
			body.put("AUTH_TYPE", authType);
			body.put("ACTION_TYPE", actionType);
			return post("/otp/reg", body);
		} catch (JSONException e) {
			Log.e(TAG, "[otpAuthReg] JSONException " + e.getMessage());
			return "";
		}
	}

	/** The registration session's user: {POLICY{..., AUTH_TYPE_LIST[]}}, "" when there is no live session. */
	public static String getSessionUsers() {
		return getWithSession("/session/users");
	}

	/** Turns the use of one sign-in type on ("Y") or off ("N"). */
	public static void updateAuthTypeUse(Context context, EasyAuthMemberVO policy, String authType, String useYn) {
		try {
			JSONObject body = user(context, policy.getOidKey(), policy.getSid(), policy.getUserId());
			body.put("AUTH_TYPE", authType);
			body.put("USE_YN", useYn);
			post("/auth/use", body);
		} catch (JSONException e) {
			Log.e(TAG, "[updateAuthTypeUse] JSONException " + e.getMessage());
		}
	}
}
