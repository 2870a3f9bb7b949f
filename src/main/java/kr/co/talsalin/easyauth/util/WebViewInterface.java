/*
 * Bridges JavaScript calls from the main WebView into native actions. Each @JavascriptInterface
 * method takes a JSON string, reads a callback name and v1/v2 values, and then does one of three
 * things: starts an activity, updates stored settings, or answers by loading a javascript: URL
 * into MainActivity.webView. Replies and toasts go through webView.post so that loadUrl runs on
 * the view's thread, because bridge methods are called on a background thread. Most methods load
 * the stored policy through PolicyDbHelper and read or rewrite the user's auth type list, a JSON
 * array of objects that carry AUTH_TYPE_CD and USE_YN.
 */
package kr.co.talsalin.easyauth.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.webkit.JavascriptInterface;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.activitys.AuthenticatedActivity;
import kr.co.talsalin.easyauth.activitys.MainActivity;
import kr.co.talsalin.easyauth.activitys.QrCodeActivity;
import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;
import kr.co.talsalin.easyauth.policy.PolicyDbHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JS에 전달된 파라메터를 해석한다.
 */
public class WebViewInterface {
	private static final String TAG = "n";
	
	/**
	 * Activity used to start screens, read string resources and close the task in appClose.
	 */
	private Activity activity;
	/**
	 * Context used for the policy database, preferences and some resources; the constructor takes
	 * it separately from activity.
	 */
	private Context context;
	
	public WebViewInterface(Activity activity, Context ctx) { 
		this.activity = activity;
		this.context = ctx;
	}
	
	 
	/**
	 * Shows msg by calling the page's fn_toast function. The text is escaped first, so a quote or
	 * % in it stays inside the string literal.
	 */
	public void showToast(final String msg) {
		MainActivity.webView.post(new Runnable() {
			public void run() {
				MainActivity.webView.loadUrl("javascript:fn_toast('"+toJsStringContent(msg)+"');");
			}
		});
	}

	/**
	 * Accepts only dotted identifier paths, because the name is placed unquoted into a javascript:
	 * URL and called there. For example, app.onResult and $cb pass, while fn('x') and 1abc fail. A
	 * null name returns false.
	 */
	private static boolean isCallbackName(String name) {
		return name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
	}

	/**
	 * Makes a value safe to put inside a single-quoted JS literal in a javascript: URL. A raw
	 * quote would end the literal, a raw backslash would start an escape, and a raw % could be read
	 * as a URL escape. For example, it's 5% becomes it\x27s 5\x25. Null gives an empty string.
	 */
	private static String toJsStringContent(String value) {
		if (value == null) {
			return "";
		}
		// Backslashes are doubled first. If this step ran last, it would also double the
		// backslashes that the \x27 and \x25 replacements insert.
		return value.replace("\\", "\\\\").replace("'", "\\x27").replace("%", "\\x25");
	}
	
	/**
	 * Any non-blank json closes the app; its content is never parsed. finishAffinity finishes this
	 * activity and the ones below it in the task, and System.exit then ends the process.
	 */
	@JavascriptInterface
	public void appClose(final String json){
		Log.i(TAG,"[appClose]");
    	if(Utils2.isBlank(json)){
    		showToast(context.getResources().getString(R.string.parameter_error));
		}else {
			androidx.core.app.ActivityCompat.finishAffinity(activity);
			System.exit(0);
		}
	}
	
	/**
	 * Ignores json and opens AuthenticatedActivity. FLAG_ACTIVITY_CLEAR_TOP brings an existing
	 * instance in the task to the top and finishes the activities above it.
	 */
	@JavascriptInterface
    public void easyAuth(final String json){
    	Intent intent = new Intent(activity,AuthenticatedActivity.class);
    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	activity.startActivity(intent);
	}
    
    /**
     * Turns auth type v1 on or off according to the boolean v2. If the type has no stored value
     * for the user, turning it on starts that type's registration activity and turning it off does
     * nothing. Otherwise the server is updated and the local USER_AUTH_TYPE_LIST preference is
     * rewritten.
     */
    @JavascriptInterface
	public void easyAuthChange(final String json){
		String toastMsg ="";
		if(Utils2.isBlank(json)) {
			toastMsg = activity.getResources().getString(R.string.parameter_error);
			showToast(toastMsg);
			return;
		}
		String callback = "";
		String authType = "";
		boolean useYn = false;
		try {
			JSONObject jso = new JSONObject(json);
			// getString throws for a missing key, so the blank check below only catches values
			// that are present but blank.
			callback = jso.getString("callback");
			authType = jso.getString("v1");
			// org.json's getBoolean accepts a boolean or the strings true/false. Any other value
			// throws and ends in the parse-error toast.
			useYn = jso.getBoolean("v2");
		} catch (JSONException e) {
			Log.e(TAG, "[WebViewInterface easyAuthChange] JSONException "+e.getMessage());
			// parsing_error is a format string, and the code string is inserted into its
			// placeholder.
			toastMsg = String.format(activity.getResources().getString(R.string.parsing_error), "CHA2001");
			showToast(toastMsg);
			return;
		}
		if(Utils2.isBlank(callback) || Utils2.isBlank(authType)) {
			toastMsg = activity.getResources().getString(R.string.parameter_error);
			showToast(toastMsg);
			return;
		}
		
		PolicyDbHelper policyDbHelper = new PolicyDbHelper(context, "EasyAuth.db", null, 2);
		EasyAuthMemberVO vo = policyDbHelper.loadPolicy();
		
		//사용설정으로
		String setFlag = "N";
		if(useYn) {
			setFlag = "Y";
		}
		
		UserInfoHelper userInfoHelper = new UserInfoHelper();
		// 아직 등록되지 않은 인증수단은 사용 설정 시 등록 화면으로 보낸다.
		if(!userInfoHelper.hasStoredValue(context, vo.getUserKey(), authType)){
			// Disabling a type that was never stored returns silently, with no toast and no
			// callback.
			if(!useYn) {
				return;
			}
			String newUserAuthTypes="";
			// On this path the list is only edited in memory and handed to the registration
			// activity. For example, with authType A, [{A,N},{B,Y}] becomes [{A,Y},{B,Y}]. No
			// preference is saved here.
			try{
				String older = userInfoHelper.getUserAuthTypeList(context, vo.getUserKey());
				JSONArray jarr = new JSONArray(older);
				for(int i=0;i<jarr.length();i++){
					JSONObject  jobject = (JSONObject) jarr.get(i);
					String authTypeCd = jobject.getString("AUTH_TYPE_CD");
					if(authTypeCd.equals(authType)){
						jobject.put("USE_YN","Y");
					}
			        // Writes back the same object already at index i, so the array keeps its order
			        // and length.
			        jarr.put(i, jobject);
				}
				newUserAuthTypes = jarr.toString();
			} catch (JSONException e) {
				Log.e(TAG, "[WebViewInterface easyAuthChange] JSONException "+e.getMessage());
				toastMsg = String.format(activity.getResources().getString(R.string.parsing_error), "CHA2001");
				showToast(toastMsg);
				return;
			}
			
			JSONObject jsonPolicy = vo.toJson();
			
			int authTypeCodeCnt = AuthConstants.authTypeCodes.length;

			// authTypeCodes and regActivities are parallel arrays matched by index. An authType
			// that is not in authTypeCodes falls through the loop, and nothing is started.
			for(int i=0; i<authTypeCodeCnt; i++){
				if(AuthConstants.authTypeCodes[i].equals(authType)){
					String usedActivityName = AuthConstants.regActivities[i];
					try {
						// Loads the activity class from its fully qualified name. A name that does
						// not resolve goes to the system_error toast.
						Intent intent = new Intent(activity, Class.forName(usedActivityName));
						intent.putExtra("Operation", "Reg");
						intent.putExtra("callback",callback);
				    	intent.putExtra("POLICY", jsonPolicy.toString());
				    	intent.putExtra("USER_AUTH_TYPE_LIST", newUserAuthTypes);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				    	activity.startActivity(intent);
					} catch (ClassNotFoundException e) {
						Log.e(TAG, "[WebViewInterface easyAuthChange] ClassNotFoundException "+e.getMessage());
						toastMsg = String.format(activity.getResources().getString(R.string.system_error), "CHA2000");
						showToast(toastMsg);
						return;
					}	
					// Stops at the first matching code, so at most one activity is started.
					break;
				}
			}
			// Returning here skips the server update below, which applies only to types that are
			// already stored.
			return;
		}
		
		// The server is told the new setFlag first; the local copy of the list is then rewritten
		// to match.
		RestApi.updateAuthTypeUse(context, vo, authType, setFlag);
		try{
			String older = userInfoHelper.getUserAuthTypeList(context, vo.getUserKey());
			JSONArray jarr = new JSONArray(older);
			for(int i=0;i<jarr.length();i++){
				JSONObject  jobject = (JSONObject) jarr.get(i);
				String authTypeCd = jobject.getString("AUTH_TYPE_CD");
				//사용/사용안함을 설정해준다.
				if(authTypeCd.equals(authType)){
					jobject.put("USE_YN",setFlag);
				}
		        jarr.put(i, jobject);
			}
			// This is the only path in the method that saves the list. A JSONException before this
			// line leaves the stored list unchanged.
			Utils2.savePref(context, vo.getUserKey(), "USER_AUTH_TYPE_LIST", jarr.toString());
		} catch (JSONException e) {
			Log.e(TAG, "[WebViewInterface easyAuthChange] JSONException "+e.getMessage());
			toastMsg = String.format(activity.getResources().getString(R.string.parsing_error), "CHA2001");
			showToast(toastMsg);
		}
	}
    
    /**
     * Starts the deregistration activity for auth type v1. It passes the stored policy with
     * AUTH_TYPE added, plus a freshly parsed user type list in which that type's USE_YN is N. The
     * edited list is not saved here; the activity receives it as the USER_AUTH_TYPE_LIST extra.
     */
    @JavascriptInterface
    public void easyAuthDelete(final String json){
    	String toastMsg = "";
		if(Utils2.isBlank(json)) {
			toastMsg = activity.getResources().getString(R.string.parameter_error);
			showToast(toastMsg);
			return;
		}
		
		String callback = "";
		String authType = "";
		try {
			JSONObject jso = new JSONObject(json);
			callback = jso.getString("callback");
			authType = jso.getString("v1");
		} catch (JSONException e) {
			Log.e(TAG, "[WebViewInterface easyAuthDelete] JSONException "+e.getMessage());
			toastMsg = String.format(activity.getResources().getString(R.string.parsing_error), "DEL2001");
			showToast(toastMsg);
			return;
		}
		if(Utils2.isBlank(callback) || Utils2.isBlank(authType)) {
			toastMsg = activity.getResources().getString(R.string.parameter_error);
			showToast(toastMsg);
			return;
		}
		
    	PolicyDbHelper policyDbHelper = new PolicyDbHelper(context, "EasyAuth.db", null, 2);
    	EasyAuthMemberVO vo = policyDbHelper.loadPolicy();
    	JSONObject jsonPolicy = vo.toJson();
		try {
			// put replaces any AUTH_TYPE value that the policy JSON already has.
			jsonPolicy.put("AUTH_TYPE",authType);
		} catch (JSONException e) {
			Log.e(TAG, "[WebViewInterface easyAuthDelete] JSONException "+e.getMessage());
			toastMsg = String.format(activity.getResources().getString(R.string.parsing_error), "DEL2001");
			showToast(toastMsg);
			return;
		}

    	UserInfoHelper userInfoHelper = new UserInfoHelper();
		
		JSONArray jarr = null;
		try{
			String older = userInfoHelper.getUserAuthTypeList(context, vo.getUserKey());
			jarr = new JSONArray(older);
			for(int i=0;i<jarr.length();i++){
				JSONObject  jobject = (JSONObject) jarr.get(i);
				String rec = jobject.getString("AUTH_TYPE_CD");
				// Only the matching entry changes; every other entry keeps its USE_YN value.
				if(rec.equals(authType)){
					jobject.put("USE_YN","N");
				}
		        jarr.put(i, jobject);
			}
		} catch (JSONException e) {
			Log.e(TAG, "[WebViewInterface easyAuthDelete] JSONException "+e.getMessage());
			toastMsg = String.format(activity.getResources().getString(R.string.parsing_error), "CHA2001");
			showToast(toastMsg);
			return;
		}
			
		int authTypeCodeCnt = AuthConstants.authTypeCodes.length;
		for(int i=0; i<authTypeCodeCnt; i++){
			if(AuthConstants.authTypeCodes[i].equals(authType)){
				// deleteActivities is matched to authTypeCodes by index, in the same way
				// regActivities is for registration.
				String usedActivityName = AuthConstants.deleteActivities[i];
				try {
					Intent intent = new Intent(activity, Class.forName(usedActivityName));
					intent.putExtra("Operation", "Dereg");
					intent.putExtra("callback", callback);
					intent.putExtra("POLICY", jsonPolicy.toString());
					intent.putExtra("USER_AUTH_TYPE_LIST", jarr.toString());
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					activity.startActivity(intent);
				} catch (ClassNotFoundException e) {
					Log.e(TAG, "[WebViewInterface easyAuthDelete] ClassNotFoundException "+e.getMessage());
					toastMsg = String.format(activity.getResources().getString(R.string.system_error), "DEL2000");
					showToast(toastMsg);
					return;
				}
				break;
			}
		}
	}
    
    /**
     * Registers auth type v1 for a session given in v2. The policy and its AUTH_TYPE_LIST come
     * from the RestApi.getSessionUsers response, not from the local database.
     */
    @JavascriptInterface
    public void easyAuthReg(final String json){
    	String toastMsg = "";
		if(Utils2.isBlank(json)) {
			toastMsg = activity.getResources().getString(R.string.parameter_error);
			showToast(toastMsg);
			return;
		}
		
		String callback = "";
		String authType = "";
		String tmpEaSession = "";
		try {
			JSONObject jso = new JSONObject(json);
			callback = jso.getString("callback");
			authType = jso.getString("v1");
			tmpEaSession = jso.getString("v2");
		} catch (JSONException e) {
			Log.e(TAG, "[WebViewInterface easyAuthReg] JSONException "+e.getMessage());
			toastMsg = String.format(activity.getResources().getString(R.string.parsing_error), "REG2001");
			showToast(toastMsg);
			return;
		}
		if(Utils2.isBlank(callback) || Utils2.isBlank(authType) || Utils2.isBlank(tmpEaSession)) {
			toastMsg = activity.getResources().getString(R.string.parameter_error);
			showToast(toastMsg);
			return;
		}
		
		// setCookie2 runs before getSessionUsers. If that call returns a blank result, the method
		// shows svc_reg_expire and stops.
		Utils2.setCookie2(tmpEaSession);
		String sessionUser = RestApi.getSessionUsers();
		if(Utils2.isBlank(sessionUser)){
			toastMsg = activity.getResources().getString(R.string.svc_reg_expire);
			showToast(toastMsg);
			return;
		}
		JSONArray jarr = null;
		String newUserAuthTypes="";
		JSONObject jsonPolicy = null;
		
		try {
			DeviceIdProvider devProvider = new DeviceIdProvider();
			JSONObject jobject = new JSONObject(sessionUser);
			jsonPolicy = jobject.getJSONObject("POLICY");
			jarr = jsonPolicy.getJSONArray("AUTH_TYPE_LIST");
			// Every entry is rewritten: the matching type gets Y and all others get N. For
			// example, authType B over [A:Y, B:N, C:Y] gives [A:N, B:Y, C:N].
			for(int i=0;i<jarr.length();i++){
				JSONObject  policyJObject = (JSONObject) jarr.get(i);
				String rec = policyJObject.getString("AUTH_TYPE_CD");
				String recUseYn = "N";
				if(rec.equals(authType)){
					recUseYn = "Y";
				}
				policyJObject.put("USE_YN",recUseYn);
		        jarr.put(i, policyJObject);
			}
			jsonPolicy.put("AUTH_TYPE",authType);
			// PUSH_TOKEN takes whatever AuthConstants.currentUserKey holds when this line runs,
			// and DEVICE_ID comes from DeviceIdProvider.
			jsonPolicy.put("PUSH_TOKEN", AuthConstants.currentUserKey);
			jsonPolicy.put("DEVICE_ID", devProvider.getDeviceId(context));
			
			newUserAuthTypes = jarr.toString();
		} catch (JSONException e) {
			Log.e(TAG, "[WebViewInterface easyAuthReg] JSONException "+e.getMessage());
			toastMsg = String.format(activity.getResources().getString(R.string.parsing_error), "REG2001");
			showToast(toastMsg);
			return;
		}
		int authTypeCodeCnt = AuthConstants.authTypeCodes.length;

		for(int i=0; i<authTypeCodeCnt; i++){
			if(AuthConstants.authTypeCodes[i].equals(authType)){
				String usedActivityName = AuthConstants.regActivities[i];
				try {
					Intent intent = new Intent(activity, Class.forName(usedActivityName));
					intent.putExtra("Operation", "Reg");
					intent.putExtra("callback",callback);
			    	intent.putExtra("POLICY", jsonPolicy.toString());
			    	intent.putExtra("USER_AUTH_TYPE_LIST", newUserAuthTypes);
			    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	activity.startActivity(intent);
				} catch (ClassNotFoundException e) {
					Log.e(TAG, "[WebViewInterface easyAuthReg] ClassNotFoundException "+e.getMessage());
					toastMsg = String.format(activity.getResources().getString(R.string.system_error), "REG2000");
					showToast(toastMsg);
					return;
				}
				break;
			}
		}
	}
    
    /**
     * Runs registration again for auth type v1 after setting the v2 session cookie. Unlike
     * easyAuthReg, it uses the locally stored policy, does not query the session, and sends no
     * USER_AUTH_TYPE_LIST extra.
     */
    @JavascriptInterface
    public void easyAuthReset(final String json){
    	String toastMsg = "";
		if(Utils2.isBlank(json)) {
			toastMsg = activity.getResources().getString(R.string.parameter_error);
			showToast(toastMsg);
			return;
		}
		
		String callback = "";
		String authType = "";
		String tmpEaSession = "";
		try {
			JSONObject jso = new JSONObject(json);
			callback = jso.getString("callback");
			authType = jso.getString("v1");
			tmpEaSession = jso.getString("v2");
		} catch (JSONException e) {
			Log.e(TAG, "[WebViewInterface easyAuthReset] JSONException "+e.getMessage());
			toastMsg = String.format(activity.getResources().getString(R.string.parsing_error), "ADD2001");
			showToast(toastMsg);
			return;
		}
		if(Utils2.isBlank(callback) || Utils2.isBlank(authType) || Utils2.isBlank(tmpEaSession)) {
			toastMsg = activity.getResources().getString(R.string.parameter_error);
			showToast(toastMsg);
			return;
		}
		Utils2.setCookie2(tmpEaSession);
		
    	PolicyDbHelper policyDbHelper = new PolicyDbHelper(context, "EasyAuth.db", null, 2);
		EasyAuthMemberVO vo = policyDbHelper.loadPolicy();
		
		JSONObject jsonPolicy = vo.toJson();
		try {
			jsonPolicy.put("AUTH_TYPE",authType);
		} catch (JSONException e) {
			Log.e(TAG, "[WebViewInterface easyAuthReset] JSONException "+e.getMessage());
			toastMsg = String.format(activity.getResources().getString(R.string.parsing_error), "ADD2001");
			showToast(toastMsg);
			return;
		}

		int authTypeCodeCnt = AuthConstants.authTypeCodes.length;
		for(int i=0; i<authTypeCodeCnt; i++){
			if(AuthConstants.authTypeCodes[i].equals(authType)){
				// Reset uses regActivities, not deleteActivities, and sends Operation Reg.
				String usedActivityName = AuthConstants.regActivities[i];
				try {
					Intent intent = new Intent(activity, Class.forName(usedActivityName));
					intent.putExtra("Operation", "Reg");
					intent.putExtra("callback",callback);
			    	intent.putExtra("POLICY", jsonPolicy.toString());
			    	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    	activity.startActivity(intent);
				} catch (ClassNotFoundException e) {
					Log.e(TAG, "[WebViewInterface easyAuthReset] ClassNotFoundException "+e.getMessage());
					toastMsg = String.format(activity.getResources().getString(R.string.system_error), "ADD2000");
					showToast(toastMsg);
					return;
				}
				break;
			}
		}
    }
    
    /**
     * Answers the named callback with a fixed package-style application id string.
     */
    @JavascriptInterface
    public void getAppID(final String json){
    	if(Utils2.isBlank(json)){
    		showToast(context.getResources().getString(R.string.parameter_error));
    	}else {
    		String tmpCallback = "";
			try {
				JSONObject jso = new JSONObject(json);
				tmpCallback = jso.getString("callback");
			} catch (JSONException e) {
				Log.e(TAG, "[WebViewInterface getAppID] JSONException "+e.getMessage());
				String msg = String.format(activity.getResources().getString(R.string.parsing_error), "E2001");
				showToast(msg);
				return;
			}
			
			// The callback is checked before it is placed unquoted into the URL; a failing name
			// gets a parameter_error toast and no reply.
			if(Utils2.isBlank(tmpCallback) || !isCallbackName(tmpCallback)){
				showToast(activity.getResources().getString(R.string.parameter_error));
				return;
			}
			final String callback = tmpCallback;
    		MainActivity.webView.post(new Runnable() {
				public void run() {
					MainActivity.webView.loadUrl("javascript:" + callback + "('kr.co.talsalin.easyauth');");
				}
			});
    	}
	}
    
    /**
     * Answers the callback with the JSON text {"VERSION":"2.3.2"}, passed as a single escaped
     * string literal, so the page receives a string that it must parse.
     */
    @JavascriptInterface
    public void getAppVersion(final String json){
    	if(Utils2.isBlank(json)){
    		showToast(context.getResources().getString(R.string.parameter_error));
    	}else {
    		String tmpCallback = "";
			try {
				JSONObject jso = new JSONObject(json);
				tmpCallback = jso.getString("callback");
			} catch (JSONException e) {
				Log.e(TAG, "[WebViewInterface getAppVersion] JSONException "+e.getMessage());
				String msg = String.format(activity.getResources().getString(R.string.parsing_error), "E2001");
				showToast(msg);
				return;
			}
			
			if(Utils2.isBlank(tmpCallback) || !isCallbackName(tmpCallback)){
				showToast(activity.getResources().getString(R.string.parameter_error));
				return;
			}
			
			JSONObject jsonVer = new JSONObject();
			try {
				jsonVer.put("VERSION", "2.3.2");
			} catch (JSONException e) {
				Log.e(TAG, "[UserInfoHelper getAppVersion] JSONException "+e.getMessage());
			}
			
			final String versionJson = jsonVer.toString();
			final String callback = tmpCallback;
    		MainActivity.webView.post(new Runnable() {
				public void run() {
					MainActivity.webView.loadUrl("javascript:" + callback + "('"+toJsStringContent(versionJson)+"');");
				}
			});
    	}
	}
    
    /**
     * Replies with a JSON string that describes the stored user, the policy and the auth types,
     * plus USE_FINGERPRINT. If no user key is stored, only USE_FINGERPRINT is sent.
     */
    @JavascriptInterface
    public void getAppInfo(final String json){
    	if(Utils2.isBlank(json)){
    		showToast(context.getResources().getString(R.string.parameter_error));
    	}else {
    		String tmpCallback = "";
			try {
				JSONObject jso = new JSONObject(json);
				tmpCallback = jso.getString("callback");
			} catch (JSONException e) {
				Log.e(TAG, "[WebViewInterface getAppInfo] JSONException "+e.getMessage());
				String msg = String.format(activity.getResources().getString(R.string.parsing_error), "E2001");
				showToast(msg);
				return;
			}
			
			if(Utils2.isBlank(tmpCallback) || !isCallbackName(tmpCallback)){
				showToast(activity.getResources().getString(R.string.parameter_error));
				return;
			}
			
    		final String callback = tmpCallback;

			PolicyDbHelper policyDbHelper = new PolicyDbHelper(context, "EasyAuth.db", null, 2);
			EasyAuthMemberVO vo = policyDbHelper.loadPolicy();

			boolean useFingerPrint = false;

			// oid stays "temp" when loadPolicy returns null.
			String oid = "temp";
			if (vo != null) {
				oid = vo.getUserId();
			}
			FidoHelper fidoHelper = new FidoHelper(context, "Reg", oid);
			int CheckClearResult = fidoHelper.initAndCheckDevice(vo.getSpUrl());
			// A result of -3 or 0 from initAndCheckDevice sets useFingerPrint; any other result
			// leaves it false.
			if (CheckClearResult == -3 || CheckClearResult == 0) {
				useFingerPrint = true;
			}

			// A null policy, a null user key or an empty user key all take this short reply and
			// return.
			if (vo == null || vo.getUserKey() == null || vo.getUserKey().isEmpty()) {
				final JSONObject jsonVo = new JSONObject();
				try {
					jsonVo.put("USE_FINGERPRINT", useFingerPrint);
				} catch (JSONException e) {
					Log.e(TAG, "[UserInfoHelper getAppInfo] JSONException " + e.getMessage());
				}

				MainActivity.webView.post(new Runnable() {
					public void run() {
						MainActivity.webView.loadUrl("javascript:" + callback + "('" + toJsStringContent(jsonVo.toString()) + "');");
					}
				});
				return;
			}

			// org.json's put with a null value leaves the key out, so fields with null getters are
			// simply missing. A JSONException while parsing any nested list stops adding fields,
			// and the object built so far is still sent.
			JSONObject jsonVo = new JSONObject();
			try {
				UserInfoHelper userInfoHelper = new UserInfoHelper();
				String authTypeListStr =  vo.getAuthTypeList();
				String appMenuListStr = vo.getAppMenuList();
				String appHelpdesk = vo.getAppHelpDesk();


				String strFidoTypeJson = userInfoHelper.getFidoTypeJson(context, vo.getUserKey());
				String strMainAuthTypeJson = userInfoHelper.getMainAuthTypeJson(context, vo.getUserKey());
				String strUserAuthTypeList = userInfoHelper.getUserAuthTypeList(context, vo.getUserKey());


				jsonVo.put("OID_KEY", vo.getOidKey());
				jsonVo.put("SID", vo.getSid());
				jsonVo.put("USER_ID", vo.getUserId());
				jsonVo.put("OID_NAME", vo.getOidName());
				jsonVo.put("SP_URL", vo.getSpUrl());

				jsonVo.put("AUTH_METHOD_CD", vo.getAuthMethodCd());

				// List strings are parsed into JSONArray or JSONObject so they nest as JSON rather
				// than as quoted text.
				if(authTypeListStr != null) jsonVo.put("AUTH_TYPE_LIST", new JSONArray(authTypeListStr));

				jsonVo.put("APP_TITLE", vo.getAppTitle());
				jsonVo.put("APP_LOGO", vo.getAppLogo());
				jsonVo.put("APP_BACKGROUND", vo.getAppBackground());
				// Newlines become <br/>; JSON escaping is applied on top.
				if(appHelpdesk != null && !appHelpdesk.isEmpty()) jsonVo.put("APP_HELPDESK", appHelpdesk.replaceAll("\n","<br/>"));
				if(appMenuListStr != null && !appMenuListStr.isEmpty()) jsonVo.put("APP_MENU_LIST", new JSONArray(appMenuListStr));
				if (strFidoTypeJson != null && !strFidoTypeJson.isEmpty()) {
					jsonVo.put("AUTH_INFO", new JSONObject(strFidoTypeJson));
				}
				if (strMainAuthTypeJson != null && !strMainAuthTypeJson.isEmpty()) {
					jsonVo.put("MAIN_AUTH_INFO", new JSONObject(strMainAuthTypeJson));
				}
				if(strUserAuthTypeList != null && !strUserAuthTypeList.isEmpty()) jsonVo.put("USER_AUTH_TYPE_LIST", new JSONArray(strUserAuthTypeList));
				jsonVo.put("USE_FINGERPRINT", useFingerPrint);
			} catch (JSONException e) {
				Log.e(TAG, "[UserInfoHelper getAppInfo] JSONException "+e.getMessage());
			}

			// Final alias so the anonymous Runnable can capture the finished object.
			final JSONObject jsonVo2 = jsonVo;
			MainActivity.webView.post(new Runnable() {
				public void run() {
					MainActivity.webView.loadUrl("javascript:" + callback + "('" + toJsStringContent(jsonVo2.toString()) + "');");
				}
			});

    	}
	}
    
    /**
     * Saves v1 as the MAIN_AUTH_TYPE preference under the stored user key, then calls the callback
     * with no arguments. The callback name is validated before anything is saved.
     */
    @JavascriptInterface
    public void mainAuthTypeChange(final String json){
    	if(Utils2.isBlank(json)){
    		showToast(context.getResources().getString(R.string.parameter_error));
    	}else {
    		String tmpCallback = "";
    		String authType = "";
			try {
				JSONObject jso = new JSONObject(json);
				tmpCallback = jso.getString("callback");
				authType = jso.getString("v1");
			} catch (JSONException e) {
				Log.e(TAG, "[WebViewInterface mainAuthTypeChange] JSONException "+e.getMessage());
				String msg = String.format(activity.getResources().getString(R.string.parsing_error), "M2001");
				showToast(msg);
				return;
			}
			
			if(Utils2.isBlank(tmpCallback) || !isCallbackName(tmpCallback)){
				showToast(activity.getResources().getString(R.string.parameter_error));
				return;
			}
			
			if(Utils2.isBlank(authType)){
				showToast(activity.getResources().getString(R.string.parameter_error));
				return;
			}
			
			PolicyDbHelper policyDbHelper = new PolicyDbHelper(context, "EasyAuth.db", null, 2);
			EasyAuthMemberVO vo = policyDbHelper.loadPolicy();
			// The preference is written before the reply is posted, so the page's callback runs
			// after the save.
			Utils2.savePref(context, vo.getUserKey(), "MAIN_AUTH_TYPE", authType);
			
			final String callback = tmpCallback;
    		MainActivity.webView.post(new Runnable() {
				public void run() {
					MainActivity.webView.loadUrl("javascript:" + callback + "();");
				}
			});
    	}
	}
    
    /**
     * Checks only that json is not blank and never parses it. It then starts QrCodeActivity
     * without flags or extras.
     */
    @JavascriptInterface
    public void qrCodeScan(final String json){
		Log.i(TAG,"[qrCodeScan]");

    	System.out.println("[qrCodeScan]");
    	if(Utils2.isBlank(json)){
    		showToast(context.getResources().getString(R.string.parameter_error));
    	}else {
    		Intent intent = new Intent(activity,QrCodeActivity.class);
			activity.startActivity(intent);
    	}
	}
    
}
