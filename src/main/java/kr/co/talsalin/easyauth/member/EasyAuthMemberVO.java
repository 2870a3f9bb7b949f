/*
 * Holds one member's enrollment record, read from a server JSON object and written back out as
 * JSON. fromJson requires OID_KEY, SID and USER_ID, copies each other key only when it is present
 * and not null, keeps the whole input text in policy, and derives userKey as a SHA-256 hex of the
 * three required values. toJson writes the stored fields back under the same keys but leaves out
 * policy and userKey, while toSummaryJson writes only the three identifying keys. Apart from
 * fromJson, only setDeviceId and setPushToken change fields.
 */
package kr.co.talsalin.easyauth.member;

import kr.co.talsalin.easyauth.util.Utils2;

import org.json.JSONException;
import org.json.JSONObject;

public class EasyAuthMemberVO {

	private String oidNum;
	private String oidKey;
	private String sid;
	private String userId;
	/**
	 * Holds the full JSON text given to fromJson, not the value of any one key.
	 */
	private String policy;
	private String pushToken;
	private String deviceId;
	private String authMethodCd;
	private String authType;
	private String encYn;
	private String encCertificate;
	private String otpCyclePolicy;
	private String otpCheckCntPolicy;
	private String apiUrl;
	private String spUrl;
	private String authTypeList;
	private String appLogo;
	private String appBackground;
	private String appTitle;
	private String appHelpDesk;
	/**
	 * Derived in fromJson and never read from JSON, so it stays consistent with oidKey, sid and
	 * userId.
	 */
	private String userKey;
	private String appMenuList;
	private String oidName;

	/**
	 * A null argument leaves every field null.
	 */
	public EasyAuthMemberVO(JSONObject member) {
		fromJson(member);
	}

	public String getApiUrl() {
		return apiUrl;
	}

	public String getAppBackground() {
		return appBackground;
	}

	public String getAppHelpDesk() {
		return appHelpDesk;
	}

	public String getAppLogo() {
		return appLogo;
	}

	public String getAppMenuList() {
		return appMenuList;
	}

	public String getAppTitle() {
		return appTitle;
	}

	public String getAuthMethodCd() {
		return authMethodCd;
	}

	public String getAuthType() {
		return authType;
	}

	public String getAuthTypeList() {
		return authTypeList;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getEncCertificate() {
		return encCertificate;
	}

	public String getEncYn() {
		return encYn;
	}

	public String getOidKey() {
		return oidKey;
	}

	public String getOidName() {
		return oidName;
	}

	public String getPolicy() {
		return policy;
	}

	public String getPushToken() {
		return pushToken;
	}

	public String getSid() {
		return sid;
	}

	public String getSpUrl() {
		return spUrl;
	}

	public String getUserId() {
		return userId;
	}

	public String getUserKey() {
		return userKey;
	}

	@Override
	public String toString() {
		return "EasyAuthMemberVO{" +
				"oidNum='" + oidNum + '\'' +
				", oidKey='" + oidKey + '\'' +
				", sid='" + sid + '\'' +
				", userId='" + userId + '\'' +
				", policy='" + policy + '\'' +
				", pushToken='" + pushToken + '\'' +
				", deviceId='" + deviceId + '\'' +
				", authMethodCd='" + authMethodCd + '\'' +
				", authType='" + authType + '\'' +
				", encYn='" + encYn + '\'' +
				", encCertificate='" + encCertificate + '\'' +
				", otpCyclePolicy='" + otpCyclePolicy + '\'' +
				", otpCheckCntPolicy='" + otpCheckCntPolicy + '\'' +
				", apiUrl='" + apiUrl + '\'' +
				", spUrl='" + spUrl + '\'' +
				", authTypeList='" + authTypeList + '\'' +
				", appLogo='" + appLogo + '\'' +
				", appBackground='" + appBackground + '\'' +
				", appTitle='" + appTitle + '\'' +
				", appHelpDesk='" + appHelpDesk + '\'' +
				", userKey='" + userKey + '\'' +
				", appMenuList='" + appMenuList + '\'' +
				", oidName='" + oidName + '\'' +
				'}';
	}

	/**
	 * policy is set first, then the required keys are read; if one of them is missing, getString
	 * throws, and the exception is caught and printed. For example, an object without SID sets
	 * policy and oidKey and then stops, leaving userKey and every optional field as they were.
	 * Called again on the same instance, it overwrites only the keys that are present, so absent
	 * optional keys keep their earlier values.
	 */
	public void fromJson(JSONObject member){
		if (member == null) return;
		try {
			policy = (member.toString());
			oidKey = (member.getString("OID_KEY"));
			sid = (member.getString("SID"));
			userId = (member.getString("USER_ID"));

			// isNull is true both for a missing key and for JSON null, so in either case the field
			// keeps its current value.
			if(!member.isNull("AUTH_METHOD_CD")) {
				authMethodCd = (member.getString("AUTH_METHOD_CD"));
			}

			if(!member.isNull("ENC_YN")) {
				encYn = (member.getString("ENC_YN"));
			}

			if(!member.isNull("ENC_CERTIFICATE")) {
				encCertificate = (member.getString("ENC_CERTIFICATE"));
			}

			if(!member.isNull("OTPCYCLEPOLICY")) {
				otpCyclePolicy = (member.getString("OTPCYCLEPOLICY"));
			}


			if(!member.isNull("OTPCHECKCNTPOLICY")) {
				otpCheckCntPolicy = (member.getString("OTPCHECKCNTPOLICY"));
			}

			if(!member.isNull("API_URL")) {
				apiUrl = (member.getString("API_URL"));
			}

			if(!member.isNull("SP_URL")) {
				spUrl = (member.getString("SP_URL"));
			}

			if(!member.isNull("AUTH_TYPE_LIST")) {
				authTypeList = (member.getString("AUTH_TYPE_LIST"));
			}

			if(!member.isNull("APP_LOGO")) {
				appLogo = (member.getString("APP_LOGO"));
			}

			if(!member.isNull("APP_BACKGROUND")) {
				appBackground = (member.getString("APP_BACKGROUND"));
			}

			if(!member.isNull("APP_TITLE")) {
				appTitle = (member.getString("APP_TITLE"));
			}


			if(!member.isNull("APP_HELPDESK")) {
				appHelpDesk = (member.getString("APP_HELPDESK"));
			}

			if(!member.isNull("AUTH_TYPE")) {
				authType = (member.getString("AUTH_TYPE"));
			}

			if(!member.isNull("PUSH_TOKEN")) {
				pushToken = (member.getString("PUSH_TOKEN"));
			}

			if(!member.isNull("DEVICE_ID")) {
				deviceId = (member.getString("DEVICE_ID"));
			}

			if(!member.isNull("APP_MENU_LIST")) {
				appMenuList = (member.getString("APP_MENU_LIST"));
			}

			if(!member.isNull("OID_NAME")) {
				oidName = (member.getString("OID_NAME"));
			}

			// For OID_KEY "A", SID "B" and USER_ID "C", the hashed input is "A_B_C". This line is
			// reached only after all three required reads have succeeded.
			userKey = Utils2.sha256Hex(oidKey + "_" + sid + "_" + userId);

		} catch (JSONException e ) {
			e.printStackTrace();
		}
	}


	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setPushToken(String pushToken) {
		this.pushToken = pushToken;
	}

	/**
	 * org.json's put with a null value removes the key, so null fields are left out of the output
	 * rather than written as JSON null. Passing the result to fromJson computes userKey again and
	 * stores this output's text as policy.
	 */
	public JSONObject toJson(){
		JSONObject json = new JSONObject();
		try {
			json.put("OID_KEY", oidKey);
			json.put("SID",sid);
			json.put("USER_ID",userId);
			json.put("AUTH_METHOD_CD", authMethodCd);
			json.put("AUTH_TYPE", authType);
			json.put("ENC_YN",encYn);
			json.put("ENC_CERTIFICATE",encCertificate);
			json.put("OTPCYCLEPOLICY",otpCyclePolicy);
			json.put("OTPCHECKCNTPOLICY",otpCheckCntPolicy);
			json.put("API_URL",apiUrl);
			json.put("SP_URL",spUrl);
			json.put("AUTH_TYPE_LIST",authTypeList);
			json.put("APP_LOGO",appLogo);
			json.put("APP_BACKGROUND",appBackground);
			json.put("APP_TITLE",appTitle);
			json.put("APP_HELPDESK",appHelpDesk);
			json.put("PUSH_TOKEN",pushToken);
			json.put("DEVICE_ID",deviceId);
			json.put("APP_MENU_LIST",appMenuList);
			json.put("OID_NAME",oidName);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Holds the same three values that are hashed into userKey.
	 */
	public JSONObject toSummaryJson() {

		JSONObject json = new JSONObject();
		try {
			json.put("OID_KEY", oidKey);
			json.put("SID",sid);
			json.put("USER_ID",userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

}
