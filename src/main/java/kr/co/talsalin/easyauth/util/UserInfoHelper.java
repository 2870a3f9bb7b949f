/*
 * Keeps per-user authentication state in the preferences file named by userKey. Failed-attempt
 * counts live in one JSON object under USER_ERROR_INFO, keyed by auth type, and each count is
 * encrypted with KeyStoreCipher under the alias Utils2.keystoreKey(authType, userKey); the
 * increase, reset and limit methods all read or rewrite that object. A FIDO type counts as
 * registered when its code has a non-empty stored value, and USER_AUTH_TYPE_LIST holds a JSON
 * array of entries with AUTH_TYPE_CD and USE_YN. The keypad key and IV are generated once per
 * user, stored encrypted and reused until clearUserInfo deletes them.
 */
package kr.co.talsalin.easyauth.util;

import android.content.Context;
import android.util.Log;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoHelper {
    public static final String TAG = UserInfoHelper.class.getSimpleName();

    /**
     * Decrypts the stored count for authType, adds one, re-encrypts it and saves the whole object
     * back, returning the new count: a stored 2 becomes 3, and a missing entry gives 1. Failures
     * are only logged and the count reached so far is returned, so a decrypt error returns 0 and
     * saves nothing.
     */
    public int increaseUserErrorCount(Context context, String authType, String userKey) {
        int userErrorCount = 0;
        String userErrorInfoStr = Utils2.getPrefValue(context, userKey, "USER_ERROR_INFO");

        try {
            JSONObject userErrorInfo;
            if (userErrorInfoStr != null && !userErrorInfoStr.isEmpty()) {
                userErrorInfo = new JSONObject(userErrorInfoStr);
            } else {
                userErrorInfo = new JSONObject();
            }

            String alias = Utils2.keystoreKey(authType, userKey);
            KeyStoreCipher cipher = new KeyStoreCipher(context);

            // isNull is true both for an absent key and for a JSON null, so either case starts the
            // count from 0.
            if (!userErrorInfo.isNull(authType)) {
                String userErrorCount1 = userErrorInfo.getString(authType);
                if (userErrorCount1 != null && !userErrorCount1.isEmpty()) {
                    userErrorCount = Integer.parseInt(cipher.decrypt(alias, userErrorCount1));
                }
            }

            userErrorCount += 1;
            userErrorInfo.put(authType, cipher.encrypt(alias, String.valueOf(userErrorCount)));
            Utils2.savePref(context, userKey, "USER_ERROR_INFO", userErrorInfo.toString());
        } catch (JSONException e) {
            Log.e(TAG, "[UserInfoHelper] saveUserErrorInfo JSONException " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "[UserInfoHelper] saveUserErrorInfo Exception " + e.getMessage());
        }

        return userErrorCount;
    }

    public void resetUserErrorCount(Context context, String authType, String userKey) {
        String userErrorInfoStr = Utils2.getPrefValue(context, userKey, "USER_ERROR_INFO");

        try {
            JSONObject userErrorInfo;
            if(userErrorInfoStr != null && !userErrorInfoStr.isEmpty()) {
                userErrorInfo = new JSONObject(userErrorInfoStr);
            } else {
                userErrorInfo = new JSONObject();
            }

            String alias = Utils2.keystoreKey(authType, userKey);
            KeyStoreCipher cipher = new KeyStoreCipher(context);
            // Writes an encrypted "0" instead of removing the key, and leaves the other auth
            // types' counts in the object untouched.
            userErrorInfo.put(authType, cipher.encrypt(alias, String.valueOf(0)));
            Utils2.savePref(context, userKey, "USER_ERROR_INFO", userErrorInfo.toString());
        } catch (JSONException e) {
            Log.e(TAG, "[UserInfoHelper] userErrorCountReset JSONException " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "[UserInfoHelper] userErrorCountReset Exception " + e.getMessage());
        }
    }

    /**
     * The limit is five failures: a decrypted count of 4 gives false, and 5 or more gives true.
     * Missing data counts as 0, and any parse or decrypt error is logged and reported as not
     * reached.
     */
    public boolean isUserErrorLimitReached(Context context, String authType, String userKey) {
        boolean reached = false;
        String userErrorInfoStr = Utils2.getPrefValue(context, userKey, "USER_ERROR_INFO");

        try {
            JSONObject userErrorInfo;
            if(userErrorInfoStr != null && !userErrorInfoStr.isEmpty()) {
                userErrorInfo = new JSONObject(userErrorInfoStr);
            } else {
                userErrorInfo = new JSONObject();
            }

            String userErrorCount;
            int errorCount = 0;
            String alias = Utils2.keystoreKey(authType, userKey);
            KeyStoreCipher cipher = new KeyStoreCipher(context);

            if(!userErrorInfo.isNull(authType) && (userErrorCount = userErrorInfo.getString(authType)) != null && !userErrorCount.isEmpty()) {
                errorCount = Integer.parseInt(cipher.decrypt(alias, userErrorCount));
            }

            if(errorCount >= 5){
                reached = true;
            }
        } catch (JSONException e) {
            Log.e(TAG, "[UserInfoHelper] isUserErrorCountCheck JSONException " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "[UserInfoHelper] isUserErrorCountCheck Exception " + e.getMessage());
        }

        return reached;
    }

    /**
     * Maps the codes "1" to "4" to their display names; any other code, including null or "",
     * gives "".
     */
    public String getAuthTypeName(String authType){
        String authTypeName;
        if ("1".equals(authType)) {
            authTypeName = "보안PIN";
        } else if ("2".equals(authType)) {
            authTypeName = "패턴";
        } else if ("3".equals(authType)) {
            authTypeName = "생체인증(지문/홍채)";
        } else if ("4".equals(authType)) {
            authTypeName = "OTP";
        } else {
            authTypeName = "";
        }
        return authTypeName;
    }

    /**
     * 값이 저장되어 있는 FIDO 인증타입의 개수를 반환한다.
     */
    public int getRegisteredFidoTypeCount(Context context, String userKey) {
        int count = 0;
        // getPrefValue returns "" for a missing key, so only codes with a non-empty stored value
        // are counted; the result runs from 0 to the length of AuthConstants.authTypeCodes.
        for (String authCode : AuthConstants.authTypeCodes) {
            String prefValue = Utils2.getPrefValue(context, userKey, authCode);
            if (prefValue != null && !prefValue.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * A stored MAIN_AUTH_TYPE of "3" gives AUTH_TYPE "3" with the biometric display name in
     * AUTH_TYPE_NM; with nothing stored, both fields are empty strings.
     */
    public String getMainAuthTypeJson(Context context, String userKey) {
        JSONObject json = new JSONObject();

        try {
            String mainAuthType = Utils2.getPrefValue(context, userKey, "MAIN_AUTH_TYPE");
            String mainAuthTypeName = getAuthTypeName(mainAuthType);

            json.put("AUTH_TYPE", mainAuthType);
            json.put("AUTH_TYPE_NM", mainAuthTypeName);
        } catch (JSONException e) {
            Log.e(TAG, "[UserInfoHelper getMainAuthType] JSONException " + e.getMessage());
        }

        return json.toString();
    }


    public String getFidoTypeJson(Context context, String userKey) {
        JSONObject json = new JSONObject();

        try {
            // Codes and names are paired by index, so authTypeNames must line up with
            // authTypeCodes and be at least as long; each name maps to "Y" when its code has a
            // non-empty stored value, and to "N" otherwise.
            for(int i = 0; i < AuthConstants.authTypeCodes.length; i++) {
                String authCode = AuthConstants.authTypeCodes[i];
                String authName = AuthConstants.authTypeNames[i];
                String prefValue = Utils2.getPrefValue(context, userKey, authCode);

                if(prefValue != null && !prefValue.isEmpty()) {
                    json.put(authName, "Y");
                } else {
                    json.put(authName, "N");
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, "[UserInfoHelper getFidoType] JSONException " + e.getMessage());
        }

        return json.toString();
    }

    /**
     * Removes the common keys first and then one entry for each FIDO code. Keystore aliases are
     * not touched, so later getKeypadIv and getKeypadKey calls find no stored value and generate
     * fresh ones.
     */
    public void clearUserInfo(Context context, String userKey) {
        //공통 저장정보 삭제
        Utils2.removePref(context, userKey, "KEYPAD_KEY");
        Utils2.removePref(context, userKey, "KEYPAD_IV");
        Utils2.removePref(context, userKey, "USER_ERROR_INFO");
        Utils2.removePref(context, userKey, "MAIN_AUTH_TYPE");
        Utils2.removePref(context, userKey, "USER_AUTH_TYPE_LIST");
        //FIDO 사용자별 저장정보 삭제
        for (String fidoType : AuthConstants.authTypeCodes) {
            Utils2.removePref(context, userKey, fidoType);
        }
    }

    /**
     * 지정된 key로 값이 저장되어 있는지 확인.
     */
    public boolean hasStoredValue(Context context, String userKey, String prefKey){
        // A missing key reads as "" through getPrefValue, so absence and an empty stored string
        // both give false.
        String prefVal = Utils2.getPrefValue(context, userKey, prefKey);
        if(prefVal != null && !prefVal.isEmpty()) {
            return true;
        }
        return false;
    }

    /**
     * 사용자 인증타입 리스트에서 USE_YN이 N인 인증타입 수가 전체 수와 다르면 true를 반환한다.
     * 리스트를 읽을 수 없거나 전체가 N이면 false.
     */
    public boolean hasUnusedAuthType(Context context, String userKey){
        // Starts as true and turns false only when every entry's USE_YN is "N", with a missing
        // USE_YN counted as "N"; useCnt counts those entries, so entries Y and N give 1 of 2 and
        // return true.
        boolean isHasUnused = true;
        String userAuthTypeList = Utils2.getPrefValue(context, userKey, "USER_AUTH_TYPE_LIST");

        JSONArray userAuthArr;
        int useCnt = 0;
        int totalCnt = 0;
        try {
            // With no list stored, the value reads as "" and the parse throws; the catch then sees
            // useCnt == totalCnt == 0, so the result is false.
            userAuthArr = new JSONArray(userAuthTypeList);

            totalCnt = userAuthArr.length();
            for(int i=0; i<totalCnt; i++){
                JSONObject jsonObj = (JSONObject) userAuthArr.get(i);
                String useYn = (!jsonObj.isNull("USE_YN")) ? jsonObj.getString("USE_YN") : "N";
                //미사용중 or 미등록 카운트
                if("N".equals(useYn)){
                    useCnt++;
                }
            }
            if(useCnt == totalCnt){
                isHasUnused = false;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            isHasUnused = useCnt != totalCnt;
        }

        return isHasUnused;
    }

    /**
     * 사용자의 등록된 인증타입 리스트를 string으로 return..
     */
    public String getUserAuthTypeList(Context context, String userKey) {
        // Returns the raw JSON array text, or "" when no list has been saved.
        String userAuthTypes = Utils2.getPrefValue(context, userKey, "USER_AUTH_TYPE_LIST");
        return userAuthTypes;
    }

    /**
     *  주어진 인증타입의 USE_YN이 Y인지 체크한다.
     */
    public boolean isAuthTypeEnabled(Context context, String userKey, String authType){
        // Scans every entry without stopping at a match and gives true only if some entry has
        // AUTH_TYPE_CD equal to authType and USE_YN "Y"; an empty or unparsable list gives false.
        String userAuthTypeList = Utils2.getPrefValue(context, userKey, "USER_AUTH_TYPE_LIST");
        boolean isEnabled = false;
        JSONArray userAuthArr;
        try {
            userAuthArr = new JSONArray(userAuthTypeList);
            int len = userAuthArr.length();

            for (int i=0;i<len;i++){
                JSONObject jsonObj = (JSONObject) userAuthArr.get(i);
                // getString throws when an entry lacks AUTH_TYPE_CD or USE_YN, which ends the scan
                // and keeps any match found before that entry.
                String authTypeCd = jsonObj.getString("AUTH_TYPE_CD");
                String useYn = jsonObj.getString("USE_YN");

                if( authTypeCd.equals(authType) && "Y".equals(useYn)) {
                    isEnabled= true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return isEnabled;
    }

    /**
     * 키패드 초기화코드 생성 - 등록값과 인증값 동일해야만 한다. 숫자와 영문 소문자로 된 random string을 생성한다.
     */
    public byte[] getKeypadIv(Context context, String userKey) throws Exception {
        String keyAlias = Utils2.keystoreKey("KEYPAD_IV", userKey);
        KeyStoreCipher cipher = new KeyStoreCipher(context);

        //저장값이 없으면 생성 및 저장
        String keypadIv;
        String mainAuthTypeVal = Utils2.getPrefValue(context, userKey, "KEYPAD_IV");
        // The stored IV is reused only when both the preference entry and its keystore key exist;
        // if either is gone, a new value is generated and overwrites the stored one.
        if(mainAuthTypeVal != null && !mainAuthTypeVal.isEmpty() && cipher.hasKey(keyAlias)) {
            keypadIv = cipher.decrypt(keyAlias, mainAuthTypeVal);
        } else {
            StringBuffer buffer = new StringBuffer();
            SecureRandom rnd = new SecureRandom();
            //숫자 영문으로만 구성
            for (int i=0; i < 16; i++)
            {
                // Each of the 16 characters is a coin flip between a lowercase letter and a digit.
                boolean isLetter = rnd.nextBoolean();
                if(isLetter){
                    // nextInt(26) + 97 spans 'a' to 'z'; for example, 3 gives 100, which is 'd'.
                    buffer.append((char)(rnd.nextInt(26)+97));
                } else {
                    // Appending the int writes it as a single decimal digit character from 0 to 9.
                    buffer.append(rnd.nextInt(10));
                }
            }
            keypadIv = buffer.toString();
            Utils2.savePref(context, userKey, "KEYPAD_IV", cipher.encrypt(keyAlias, keypadIv));
        }

        // A value generated here is 16 ASCII characters, so it encodes to 16 bytes.
        return keypadIv.getBytes("UTF-8");
    }

    /**
     * 키패드 초기화키 생성 - 등록값과 인증값 동일해야만 한다. 숫자와 영문 소문자로 된 random string을 생성한다.
     */
    public byte[] getKeypadKey(Context context, String userKey) throws Exception {
        // Uses the same scheme as getKeypadIv, but under the KEYPAD_KEY preference and its own
        // alias, so the key and the IV are generated and stored independently.
        String keyAlias = Utils2.keystoreKey("KEYPAD_KEY", userKey);
        KeyStoreCipher cipher = new KeyStoreCipher(context);

        String keypadKey;
        String mainAuthTypeVal = Utils2.getPrefValue(context, userKey, "KEYPAD_KEY");
        if(mainAuthTypeVal != null && !mainAuthTypeVal.isEmpty() && cipher.hasKey(keyAlias)) {
            keypadKey = cipher.decrypt(keyAlias, mainAuthTypeVal);
        } else {
            StringBuffer buffer = new StringBuffer();
            SecureRandom rnd = new SecureRandom();
            //숫자 영문으로만 구성
            for (int i=0; i < 16; i++)
            {
                boolean isLetter = rnd.nextBoolean();
                if(isLetter){
                    buffer.append((char)(rnd.nextInt(26)+97));
                } else {
                    buffer.append(rnd.nextInt(10));
                }
            }
            keypadKey = buffer.toString();
            Utils2.savePref(context, userKey, "KEYPAD_KEY", cipher.encrypt(keyAlias, keypadKey));
        }

        return keypadKey.getBytes("UTF-8");
    }

}
