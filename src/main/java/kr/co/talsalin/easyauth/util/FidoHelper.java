package kr.co.talsalin.easyauth.util;

import android.content.Context;
import android.util.Log;

import com.teltevio.talsalin.libstonepass_sdk.SSUserManager;

import java.security.Security;

import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screens' link to the UAF SDK and to the FIDO server at the policy's SP_URL: the server issues a
 * UAF request for the user (POST SP_URL/uaf/request), the SDK answers it, and the server checks the
 * answer (POST SP_URL/uaf/response). Both calls block the calling thread but run the HTTP on a task of
 * their own, so the main thread may call them.
 */
public class FidoHelper {
    private static final String TAG = FidoHelper.class.getSimpleName();
    private static final String HEADERS = "Content-Type:application/json;charset=utf-8";

    public SSUserManager userManager;
    private final Context context;
    private final String userId;
    private String spUrl;

    public FidoHelper(Context context, String operation, String userId) {
        this.context = context;
        this.userId = userId;
    }

    /**
     * 0 when the SDK is ready for this FIDO server; otherwise the SDK's error code.
     */
    public int init(String spUrl) {
        this.spUrl = spUrl;
        userManager = new SSUserManager();
        return userManager.SSInit(context, Security.getProvider("AndroidKeyStore"), spUrl);
    }

    /**
     * init, then the fingerprint device check: 0 ready, -3 nothing enrolled, other codes unsupported.
     */
    public int initAndCheckDevice(String spUrl) {
        int result = init(spUrl);
        if (result != 0) {
            return result;
        }
        return userManager.SSCheckDevice();
    }

    public SSUserManager getUserManager() {
        return userManager;
    }

    /**
     * The server's answer with its UAF request when its statusCode is 1200, else that statusCode
     * (1491: nothing registered); null when the server can't be reached.
     */
    public String requestFidoServer(String operation, String transaction, String authTypeName, String duid, EasyAuthMemberVO policy) {
        try {
            JSONObject request = new JSONObject();
            request.put("operation", operation);
            request.put("userName", userId);
            request.put("authType", authTypeName);
            request.put("transaction", transaction);
            request.put("duid", duid);
            request.put("oidKey", policy.getOidKey());
            request.put("sid", policy.getSid());
            request.put("deviceId", policy.getDeviceId());
            request.put("pushToken", policy.getPushToken());

            String result = HttpUtil.postInSeparateThread(spUrl + "/uaf/request", HEADERS, request.toString());
            if (result == null || result.isEmpty()) {
                return null;
            }
            int statusCode = new JSONObject(result).getInt("statusCode");
            return statusCode == 1200 ? result : String.valueOf(statusCode);
        } catch (JSONException e) {
            Log.e(TAG, "[FidoHelper requestFidoServer] JSONException " + e.getMessage());
            return null;
        }
    }

    /**
     * The server's statusCode for the SDK's UAF response (1200 accepted); 1000 when the server can't
     * be reached, 2001 when its answer can't be read.
     */
    public int responseFidoServer(String uafResponse, String operation, String authTypeCode, EasyAuthMemberVO policy, String mode) {
        try {
            JSONObject response = new JSONObject();
            response.put("operation", operation);
            response.put("userName", userId);
            response.put("authType", authTypeCode);
            response.put("mode", mode);
            response.put("uafResponse", uafResponse);
            response.put("oidKey", policy.getOidKey());
            response.put("sid", policy.getSid());

            String result = HttpUtil.postInSeparateThread(spUrl + "/uaf/response", HEADERS, response.toString());
            if (result == null || result.isEmpty()) {
                return 1000;
            }
            return new JSONObject(result).getInt("statusCode");
        } catch (JSONException e) {
            Log.e(TAG, "[FidoHelper responseFidoServer] JSONException " + e.getMessage());
            return 2001;
        }
    }
}
