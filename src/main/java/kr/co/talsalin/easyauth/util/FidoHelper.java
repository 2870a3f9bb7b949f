package kr.co.talsalin.easyauth.util;

import android.content.Context;
import android.util.Log;

import com.teltevio.talsalin.libstonepass_sdk.SSUserManager;

import java.util.Arrays;

import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screens' link to the UAF SDK and to the FIDO server at the policy's SP_URL: the server issues a
 * UAF request for the user's authenticator (POST SP_URL/request), the SDK answers it, and the server
 * checks the answer (POST SP_URL/response). Both calls block the calling thread but run the HTTP on a
 * task of their own, so the main thread may call them.
 */
public class FidoHelper {
    private static final String TAG = FidoHelper.class.getSimpleName();
    private static final String HEADERS = "Content-Type:application/json;charset=utf-8";
    /** The SDK's authenticator types and their AAIDs. */
    private static final String[] AUTH_TYPES = {"FINGERPRINT", "FACE", "PATTERN", "PINCODE"};
    private static final String[] AAIDS = {"0042#0201", "0042#0202", "0042#0203", "0042#0204"};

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
        // no provider of its own: the SDK takes the default ones
        return userManager.SSInit(context, null, spUrl);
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
            request.put("op", operation);
            request.put("username", userId);
            request.put("aaid", AAIDS[Arrays.asList(AUTH_TYPES).indexOf(authTypeName)]);
            if (transaction != null && !transaction.isEmpty()) {
                request.put("transaction", transaction);
            }

            String result = HttpUtil.postInSeparateThread(spUrl + "/request", HEADERS, request.toString());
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
            response.put("uafResponse", uafResponse);

            String result = HttpUtil.postInSeparateThread(spUrl + "/response", HEADERS, response.toString());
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
