/*
 * Turns the SDK's fingerprint results for one FingerprintActivity into server calls, stored
 * preferences, policy rows and WebView callbacks. A failure shows the message in red and schedules
 * a RetryStatusTask. For Reg and Auth a success sends the SDK token through responseFidoServer,
 * and only 1200 leads on. For Dereg the token is parsed as JSON, and its statusCode picks a second
 * server round, local cleanup or an error notice.
 */
package kr.co.talsalin.easyauth.activitys;

import android.os.Build;
import android.util.Log;

import com.teltevio.talsalin.libstonepass_sdk.SSUserManager;

import java.util.Timer;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.policy.PolicyDbHelper;
import kr.co.talsalin.easyauth.util.KeyStoreCipher;
import kr.co.talsalin.easyauth.util.Utils2;

import org.json.JSONException;
import org.json.JSONObject;

class FidoListener implements SSUserManager.SSFidoListener {
    final FingerprintActivity owner;
    /**
     * This is the operation passed to startFidoAuth and picks the branch below, while
     * owner.operation is what goes to the server.
     */
    final String operation;
    final String userId;
    FidoListener(FingerprintActivity owner, String operation, String userId) {
        this.owner = owner; this.operation = operation; this.userId = userId;
    }

    @Override
    public void authenticationFailed(int errCode, String msg) {
        // No separator is added, e.g. msg "Try again" with errCode 3 shows "Try
        // againErrorCode(3)".
        owner.statusText.setText(msg + "ErrorCode(" + errCode + ")");


        owner.statusText.setTextColor(owner.getResources().getColor(R.color.colorAccent));

        // A new one-shot Timer is made for each failure, and its task runs after 1000 ms on the
        // Timer's own thread.
        Timer t = new Timer();
        t.schedule(new RetryStatusTask(this, errCode), 1000);
    }

    @Override
    public void authenticationSucceeded(String tranToken) {
        if (! "Dereg".equalsIgnoreCase(operation)) {
            int resultCode = owner.authManager.responseFidoServer(tranToken, owner.operation, "3", owner.policy, owner.callbackMode);

            if(1200 == resultCode) {
                if ("Reg".equalsIgnoreCase(operation)) {
                    // Below API 21 the user id is saved as is under key "3". From 21 on, it is
                    // encrypted with a keystore alias built from "FINGERPRINT" and the user key,
                    // and the result is saved.
                    if (Build.VERSION.SDK_INT < 21) {
                        Utils2.savePref(owner.getApplicationContext(), owner.policy.getUserKey(), "3",  owner.policy.getUserId());
                    } else {
                        try {
                            String aliasKey = Utils2.keystoreKey("FINGERPRINT", owner.policy.getUserKey());
                            KeyStoreCipher keyStoreCipher = new KeyStoreCipher(owner.context);
                            String resultString = keyStoreCipher.encrypt(aliasKey, owner.policy.getUserId());
                            Utils2.savePref(owner.getApplicationContext(), owner.policy.getUserKey(), "3", resultString);
                        } catch (Exception e) {
                            Log.e(FingerprintActivity.logTag, "[FingerprintActivity fidoProcess] authenticationSucceeded "  + operation + " Exception " + e.getMessage());

                            // With exit=false the OK button only dismisses the fingerprint dialog,
                            // so nothing more is saved and the activity stays open; for operation
                            // "Reg" the code reads "FREG2002".
                            owner.showNotification(String.format(owner.getResources().getString(R.string.system_error),
                                    owner.errorCodePrefix + "2002"), false);
                            return;
                        }
                    }

                    // This is written only when missing or empty, so a main type that is already
                    // set is kept.
                    String mainAuthType = Utils2.getPrefValue(owner.getApplicationContext(), owner.policy.getUserKey(), "MAIN_AUTH_TYPE");
                    if (mainAuthType == null || mainAuthType.isEmpty()) {
                        Utils2.savePref(owner.getApplicationContext(), owner.policy.getUserKey(), "MAIN_AUTH_TYPE", "3");
                    }

                    if ("REG".equals(owner.callbackMode)) {
                        PolicyDbHelper policyDbHelper = new PolicyDbHelper(owner.context, "EasyAuth.db", null, 2);

                        // If the key has no row, the policy is inserted. Otherwise
                        // updateAuthYn("N") runs before the key's row is set to "Y", and that
                        // order leaves this key marked "Y".
                        if (policyDbHelper.countPolicies(owner.policy.getUserKey()) == 0) {
                            policyDbHelper.insertPolicy(owner.policy.getUserKey(), owner.policy.getPolicy());
                        } else {
                            policyDbHelper.updateAuthYn("N");
                            policyDbHelper.updatePolicyAndAuthYn(owner.policy.getUserKey(), owner.policy.getPolicy(), "Y");
                        }

                        // REG drops the entries under "1", "2" and "4" for this user key, leaving
                        // the "3" entry saved above.
                        Utils2.removePref(owner.context, owner.policy.getUserKey(), "1");
                        Utils2.removePref(owner.context, owner.policy.getUserKey(), "2");
                        Utils2.removePref(owner.context, owner.policy.getUserKey(), "4");
                    }

                    if ("REG".equals(owner.callbackMode) || "ADD".equals(owner.callbackMode)) {
                        Utils2.savePref(owner.context, owner.policy.getUserKey(), "USER_AUTH_TYPE_LIST", owner.userAuthTypeList);
                    }

                    MainActivity.webView.post(new LoginCallbackRunnable(this));
                } else if (!"Auth".equalsIgnoreCase(operation)) {
                    return;
                }

                owner.finishWithSuccess();

            } else {
                // The server code is shown in the message, e.g. 500 for operation "Auth" gives
                // "FAUTH500".
                owner.showNotification(String.format(owner.getResources().getString(R.string.app_network_error),
                        owner.errorCodePrefix + resultCode), false);
            }

        } else {
            try {
                JSONObject temp = new JSONObject(tranToken);
                int errorCode = temp.getInt("statusCode");

                // With statusCode 99 a fresh token is requested and startFidoAuth runs again with
                // "Dereg", which installs a new listener for the next result.
                if (99 == errorCode) {
                    String result = owner.authManager.requestFidoServer(owner.operation, "", "FINGERPRINT", owner.duid, owner.policy);

                    if (!result.isEmpty()) {
                        owner.startFidoAuth("Dereg", userId, result);
                    } else {
                        owner.showNotification(String.format(owner.getResources().getString(R.string.auth_fingerprint_delete_error), owner.errorCodePrefix + errorCode), false);
                    }

                } else if (0 == errorCode) {
                    Utils2.removePref(owner.getApplicationContext(), owner.policy.getUserKey(), "3");

                    Utils2.savePref(owner.context, owner.policy.getUserKey(), "USER_AUTH_TYPE_LIST", owner.userAuthTypeList);

                    MainActivity.webView.post(new DeleteCallbackRunnable(this));

                    owner.finishWithSuccess();
                } else {
                    owner.showNotification(String.format(owner.getResources().getString(R.string.auth_fingerprint_delete_error), owner.errorCodePrefix + errorCode), false);
                }

            } catch(JSONException e) {
                Log.e(FingerprintActivity.logTag, "[FingerprintActivity fidoProcess] authenticationSucceeded "  + operation + " JSONException " + e.getMessage());

                owner.showNotification(String.format(owner.getResources().getString(R.string.parsing_error),
                        owner.errorCodePrefix + "2001"), false);
            } catch(Exception e) {
                Log.e(FingerprintActivity.logTag, "[FingerprintActivity fidoProcess] authenticationSucceeded "  + operation + " Exception " + e.getMessage());

                owner.showNotification(String.format(owner.getResources().getString(R.string.system_error),
                        owner.errorCodePrefix + "2000"), false);
            }
        }
    }
}
