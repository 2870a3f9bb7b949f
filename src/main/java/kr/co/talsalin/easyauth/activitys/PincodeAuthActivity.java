/*
 * Runs PIN authentication: once six keypad entries are in, the secure buffer is encrypted to a
 * Base64 string with per-user keypad key and IV and compared with the value stored for the user
 * key. A match requests a challenge through authHelper, hands it with the PIN hash to userManager,
 * and forwards the authenticator's result to the server or, when the operation is "Dereg", does
 * local cleanup and calls back into MainActivity's web view. Blocking calls run on daemon threads
 * that post to three Handlers created with the activity, so dialogs and views change on the main
 * thread. The fields authCode, pinHash and pinInput carry state between these steps. Mismatches
 * raise a stored error count; reaching the limit, checked at start and after each mismatch,
 * reports the failure to the server and offers a reset before closing.
 */
package kr.co.talsalin.easyauth.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.teltevio.talsalin.libstonepass_sdk.SSUserManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import app.keypad.KeyPadListener;
import app.keypad.SecureInputBuffer;
import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;
import kr.co.talsalin.easyauth.util.AuthConstants;
import kr.co.talsalin.easyauth.util.DeviceIdProvider;
import kr.co.talsalin.easyauth.util.FidoHelper;
import kr.co.talsalin.easyauth.util.RestApi;
import kr.co.talsalin.easyauth.util.UnikeyPadHelper;
import kr.co.talsalin.easyauth.util.UserInfoHelper;
import kr.co.talsalin.easyauth.util.Utils2;
import kr.co.talsalin.easyauth.view.PinCodeRoundView;

import org.json.JSONException;
import org.json.JSONObject;

public class PincodeAuthActivity extends AppCompatActivity implements KeyPadListener {
    private static final String TAG = PincodeAuthActivity.class.getSimpleName();
    private Toolbar toolbar;
    private FidoHelper authHelper;
    private SSUserManager userManager;
    private UnikeyPadHelper pinKeypad;
    /**
     * Characters typed so far; cleared after a mismatch, and its byte length drives both the dot
     * indicator and the six-character trigger for verifyPin.
     */
    private String pinInput = "";
    /**
     * Set only after a successful comparison, then passed to userManager as the PIN value in
     * startFidoAuth.
     */
    private String pinHash;
    /**
     * Written by requestAuthChallenge on the worker thread before the message is sent, then read
     * by responseHandler on the main thread.
     */
    private String authCode;
    /**
     * Saved under the user key only on the Dereg success path in successHandler.
     */
    private String authTypeList;
    private String transaction;
    private SSUserManager.SSFidoListener fidoListener;

    private ProgressDialog progressDialog;
    private Context context;

    /**
     * Package-private so ShowDialogTask and DialogDismissListener can reuse it; set to null after
     * a closing dismissal, which is why onDestroy checks for null.
     */
    Dialog notiDialog;
    android.widget.TextView notiText; // 알림메세지
    android.widget.Button notiButton; // 확인버튼

    private String operation;
    private String duid;
    private String callbackName;
    /**
     * Built as "P" plus the upper-cased operation and put before every shown error code; operation
     * "Auth" with code 2003 shows "PAUTH2003".
     */
    private String errorCodePrefix;
    /**
     * Parsed from the POLICY extra; supplies the user key for prefs and error counters plus the
     * ids sent to the server and to the page.
     */
    private EasyAuthMemberVO policy;

    // view
    private PinCodeRoundView pinCodeView;
    private TextView descriptionView;

    /**
     * Hides progress unless finishing and posts a ShowDialogTask 100 ms later; isFinish becomes
     * the task's clear flag, making the OK tap null notiDialog and finish cancelled, and every
     * call in this class passes true.
     */
    private void showErrorDialog(String msgStr, boolean isFinish) {
        if( progressDialog != null && !isFinishing())
            progressDialog.hide();
        Handler handler = new Handler();
        ShowDialogTask task = new ShowDialogTask(this, msgStr, isFinish);
        handler.postDelayed(task, 100);
    }

    /**
     * Turns the SecureInputBuffer singleton's contents into Base64 ciphertext with the user's
     * keypad key and IV, compares it with the stored value, then either starts the challenge
     * thread or counts a mismatch.
     */
    private void verifyPin() {
        String hash;
        SecureInputBuffer secureBuffer = SecureInputBuffer.getInstance();
        secureBuffer.setDebug(false);
        try {
            UserInfoHelper userInfo = new UserInfoHelper();
            hash = secureBuffer.encryptToBase64(
                    userInfo.getKeypadKey(context, policy.getUserKey()),
                    userInfo.getKeypadIv(context, policy.getUserKey()));
        } catch (NoSuchAlgorithmException e) {
            // Each encryption failure ends the same way, error 2003 and a closing dialog, without
            // touching the error count.
            Log.e(TAG, "[PincodeAuthActivity complete] NoSuchAlgorithmException " + e.getMessage());
            String msgStr = String.format(getResources().getString(R.string.auth_pincode_reg_error), errorCodePrefix + "2003");
            showErrorDialog(msgStr, true);
            return;
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "[PincodeAuthActivity complete] UnsupportedEncodingException " + e.getMessage());
            String msgStr = String.format(getResources().getString(R.string.auth_pincode_reg_error), errorCodePrefix + "2003");
            showErrorDialog(msgStr, true);
            return;
        } catch (Exception e) {
            Log.e(TAG, "[PincodeAuthActivity complete] Exception " + e.getMessage());
            String msgStr = String.format(getResources().getString(R.string.auth_pincode_reg_error), errorCodePrefix + "2003");
            showErrorDialog(msgStr, true);
            return;
        }

        descriptionView.setText(R.string.auth_pincode_match_confirm_description);

        UserInfoHelper userInfo = new UserInfoHelper();

        String pinStorePref = "1";
        // Reads the entry stored under the user key and "1", the same pair successHandler removes;
        // it must equal the fresh Base64 string exactly.
        pinStorePref = Utils2.getPrefValue(this.getApplicationContext(), policy.getUserKey(), pinStorePref);

        if (pinStorePref.equals(hash.toString())) {
            this.pinHash = hash;
            descriptionView.setText(R.string.auth_pincode_match_confirm_description);
            // The challenge request blocks on the network, so it runs on a daemon thread and
            // reports back through responseHandler.
            Thread thread = new ChallengeThread();
            thread.setDaemon(true);
            thread.start();
        } else {
            // The count returned here fills the mismatch message between two constant 5 arguments.
            int nowCount = userInfo.increaseUserErrorCount(context, "1", policy.getUserKey());
            descriptionView.setText(String.format(getResources().getString(R.string.auth_pincode_nomatch_description), 5, nowCount, 5));
            setPinProgress(0);
            // Clearing the input and the dots lets the user retype; registerPin then closes the
            // flow if this mismatch reached the limit.
            this.pinInput = "";
            registerPin();
        }
    }

    // Returns true (and shows the reset dialog) once the PIN error limit is reached
    private boolean registerPin() {
        UserInfoHelper userInfo = new UserInfoHelper();
        boolean pinRemove = userInfo.isUserErrorLimitReached(context, "1", policy.getUserKey());

        if (pinRemove) {
            // At the limit the server is notified through authFailRegister with "Y" and appFailLog
            // before any UI, and the dialog is posted 500 ms later.
            RestApi.authFailRegister(policy.getOidKey(), policy.getSid(), policy.getUserId(), "Y");
            RestApi.appFailLog(policy.getSid(), policy.getUserId(), operation,"핀 인증오류 횟수 추가");
            if (progressDialog != null )
                progressDialog.hide();

            Handler toastHandler = new Handler();
            Runnable inviter = new Runnable() {
                public void run() {
                    notiText.setText(R.string.auth_pincode_error);
                    notiButton.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            notiDialog.dismiss();
                            notiDialog = null;
                            // The reset script receives "1" and the member's oid key, sid, user id
                            // and oid name, each wrapped in double quotes.
                            MainActivity.webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    MainActivity.webView.loadUrl("javascript:easyAuthReset_v2.reset(\"" + "1" + "\", \"" + policy.getOidKey() + "\", \"" + policy.getSid() + "\", \"" + policy.getUserId() + "\", \"" + policy.getOidName() + "\");");
                                }
                            });
                            // The script is only queued on the web view; the activity finishes
                            // right after.
                            finishCancelled();
                        }
                    });
                    notiDialog.show();
                }
            };
            toastHandler.postDelayed(inviter, 500);
        }

        return pinRemove;
    }

    /**
     * Handles the challenge result on the main thread: authCode "1491" shows a request error with
     * that code, a null authCode or empty response shows network error 1000, and anything else
     * becomes the service data for startFidoAuth.
     */
    Handler responseHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(android.os.Message msg) {
            if( progressDialog != null)
                progressDialog.hide();
            String responseStr;
            Bundle bundle = msg.getData();
            responseStr = bundle.getString("response");
            if(String.valueOf(1491).equals(authCode)) {
                String msgStr = String.format(getResources().getString(R.string.auth_pincode_request_error), errorCodePrefix + authCode);
                showErrorDialog(msgStr, true);
                return true;
            } else if (authCode == null || "".equals(responseStr)) {
                String msgStr = String.format(getResources().getString(R.string.app_network_error), errorCodePrefix + "1000");
                showErrorDialog(msgStr, true);
                return true;
            }
            startFidoAuth(operation, policy.getUserId(), responseStr);
            return true;
        }
    });

    /**
     * Performs the challenge request off the main thread and sends its string, possibly null, to
     * responseHandler.
     */
    class ChallengeThread extends Thread {
        public void run() {
            Message msg = responseHandler.obtainMessage();
            String response = requestAuthChallenge();
            Bundle bundle = new Bundle();
            bundle.putString("response", response);
            msg.setData(bundle);
            responseHandler.sendMessage(msg);
        }
    }

    /**
     * Handles the status from sendFidoResponse: 1200 resets the PIN error count and finishes with
     * RESULT_OK; any other value, e.g. 500, is shown as the prefix plus 500 and closes cancelled.
     */
    Handler statusHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if( progressDialog != null)
                progressDialog.hide();

            int statusCode;
            Bundle bundle = msg.getData();
            statusCode = bundle.getInt("statusCode");
            if (1200 == statusCode) {
                UserInfoHelper userinfo = new UserInfoHelper();
                userinfo.resetUserErrorCount(context, "1", policy.getUserKey());
                finishSuccess();
            } else {
                String msgStr = String.format(getResources().getString(R.string.app_network_error), errorCodePrefix + statusCode);
                showErrorDialog(msgStr, true);
                return false;
            }

            return true;
        }
    });

    /**
     * response must be assigned before start(); it carries the authenticator's success payload to
     * sendFidoResponse.
     */
    class FidoResultThread extends Thread {
        String response;

        public void run() {
            Message msg = statusHandler.obtainMessage();
            int statusCode = sendFidoResponse(this.response);
            Bundle bundle = new Bundle();
            bundle.putInt("statusCode", statusCode);
            msg.setData(bundle);
            statusHandler.sendMessage(msg);
        }
    }
    /**
     * Reached only from RegisterThread on the Dereg path: removes the stored PIN entry, resets the
     * count, saves the auth type list, calls the page's callbackName function, and finishes with
     * RESULT_CANCELED rather than RESULT_OK.
     */
    Handler successHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if( progressDialog != null)
                progressDialog.hide();
            Utils2.removePref(getApplicationContext(), policy.getUserKey(), "1");
            UserInfoHelper userinfoHelper = new UserInfoHelper();
            userinfoHelper.resetUserErrorCount(context, "1", policy.getUserKey());

            Utils2.savePref(context, policy.getUserKey(), "USER_AUTH_TYPE_LIST", authTypeList);

            MainActivity.webView.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.webView.loadUrl("javascript:" + callbackName + "();");
                }
            });

            finishCancelled();
            return true;
        }
    });

    /**
     * Shows progress through runOnUiThread, then sends an empty message so successHandler performs
     * the cleanup on the main thread.
     */
    class RegisterThread extends Thread {
        public void run() {
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });

            Message msg = statusHandler.obtainMessage();
            Bundle bundle = new Bundle();
            msg.setData(bundle);
            successHandler.sendMessage(msg);
        }
    }

    /**
     * Hands a new listener to userManager together with the user id, the challenge string as
     * service data, pinHash and the "PINCODE" type; the outcome arrives through the listener
     * callbacks.
     */
    private void startFidoAuth(final String fidoOperation, final String fidoUserId, final String fidoSvcData) {
        fidoListener = new SSUserManager.SSFidoListener() {
            @Override
            public void authenticationFailed(final int errorCode, final String errorMessage) {
                String errMsg = getResources().getString(R.string.auth_pincode_request_error);
                // Code 255 also appends the authenticator's message on a new line; other codes
                // show only the prefixed code.
                String msgStr = String.format(errMsg, errorCodePrefix + String.valueOf(errorCode)) + (errorCode == 255 ? "\n" + errorMessage : "");
                showErrorDialog(msgStr, true);
            }

            @Override
            public void authenticationSucceeded(final String result) {
                // Operations other than "Dereg", compared ignoring case, send the result to the
                // server; Dereg parses it locally and needs statusCode 0.
                if (!"Dereg".equalsIgnoreCase(fidoOperation)) {
                    FidoResultThread thread = new FidoResultThread();
                    thread.response = result;
                    thread.setDaemon(true);
                    thread.start();
                } else {
                    try {
                        JSONObject jObj = new JSONObject(result);
                        // A missing statusCode or malformed JSON throws JSONException and is
                        // reported as parsing error 2001.
                        int statusCode = jObj.getInt("statusCode");
                        if (statusCode != 0) {
                            String msgStr = String.format(getResources().getString(R.string.auth_pincode_delete_error), errorCodePrefix + statusCode);
                            showErrorDialog(msgStr, true);
                            return;
                        }
                        Thread thread = new RegisterThread();
                        thread.setDaemon(true);
                        thread.start();
                        return;
                    } catch (JSONException e) {
                        Log.e(TAG, "[PincodeRegActivity fidoProcess] authenticationSucceeded " + operation + " JSONException " + e.getMessage());
                        String msgStr = String.format(getResources().getString(R.string.parsing_error), errorCodePrefix + "2001");
                        showErrorDialog(msgStr, true);
                        return;
                    } catch (Exception e) {
                        Log.e(TAG, "[PincodeRegActivity fidoProcess] authenticationSucceeded " + operation + " Exception " + e.getMessage());
                        String msgStr = String.format(getResources().getString(R.string.system_error), errorCodePrefix + "2000");
                        showErrorDialog(msgStr, true);
                        return;
                    }
                }
            }
        };
        this.userManager.setFidoListener(fidoListener, this, fidoUserId, fidoSvcData, this.pinHash, "PINCODE", false);
    }

    /**
     * Runs on ChallengeThread, so the progress dialog is shown via runOnUiThread; the result is
     * stored in authCode as well as returned because responseHandler reads the field.
     */
    private String requestAuthChallenge() {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });

        this.authCode = this.authHelper.requestFidoServer(operation, transaction, "PINCODE", duid, policy);
        return authCode;
    }

    /**
     * Runs on FidoResultThread; shows progress on the UI thread and returns the integer status
     * that statusHandler compares with 1200.
     */
    private int sendFidoResponse(String response) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });

        return authHelper.responseFidoServer(response, operation, "1", policy, "");
    }

    /**
     * Called last in onCreate because it needs context, the dialogs and the views; fills fields
     * and policy from extras, initialises authHelper with the policy's SP URL, and shows the
     * keypad only when init returned 0 and the error limit is not yet reached.
     */
    private void readIntentExtras() {
        int fidoInitResult;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.operation = extras.getString("Operation");
            this.callbackName = extras.getString("callback");
            this.errorCodePrefix = "P" + operation.toUpperCase();
            this.authTypeList = extras.getString("USER_AUTH_TYPE_LIST");
            this.transaction = extras.getString("TRANSACTION");
            String policyJsonStr = extras.getString("POLICY");
            try {
                JSONObject policyResult = new JSONObject(policyJsonStr);
                this.policy = new EasyAuthMemberVO(policyResult);
                this.policy.setPushToken(AuthConstants.currentUserKey);
                DeviceIdProvider provider = new DeviceIdProvider();

                this.policy.setDeviceId(provider.getDeviceId(context));
            } catch (JSONException e) {
                Log.e(TAG, "[PincodeAuthActivity init] JSONException " + e.getMessage());
            }

        }

        authHelper = new FidoHelper(this, this.operation, this.policy.getUserId());

        // 1. Fido 객체 초기화
        fidoInitResult = authHelper.init(this.policy.getSpUrl());
        // Any non-zero init result is shown as prefix plus that code, and no keypad is created.
        if (fidoInitResult != 0) {
            String msgStr = String.format(getResources().getString(R.string.auth_nosupport_app), errorCodePrefix + fidoInitResult);
            showErrorDialog(msgStr, true);
            return;
        }

        pinKeypad = new UnikeyPadHelper(this, this);
        pinCodeView = findViewById(R.id.pin_code_round_view);
        pinCodeView.setPinLength(6);
        // 2. Register 에 대한 PinCode 인증오류횟수 체크
        boolean isRegister = registerPin();
        if (isRegister) {
            return;
        }
        // userManager and duid are set only past the limit check, and the later challenge and
        // authenticator steps depend on them.
        userManager = authHelper.getUserManager();
        duid = userManager.SSGetDUID();
        startKeypadInput(); // key 입력을 받기 위해서 키패드를 화면에 출력함

    }

    /**
     * Shared closing path for error dialogs, the up button, the reset dialog and the Dereg
     * success; package-private so DialogDismissListener can call it.
     */
    final void finishCancelled() {
        if( progressDialog != null)
            progressDialog.hide();

        setResult(RESULT_CANCELED);
        finish();
    }

    private void showProgressDescription() {
        descriptionView.setText(R.string.auth_pincode_progress_description);
    }

    private void startKeypadInput() {
        descriptionView.setText(R.string.auth_pincode_auth_description);
        pinKeypad.showKeyPad();
    }

    private void finishSuccess() {
        if( progressDialog != null)
            progressDialog.hide();

        setResult(RESULT_OK);
        finish();
    }

    /**
     * An empty label with existing input is a deletion that truncates pinInput to code characters,
     * e.g. "123" with code 2 becomes "12"; other labels are appended. At six bytes verifyPin runs
     * instead of the progress text.
     */
    @Override
    public void onResult(String label, int code) {
        byte[] bytes;
        bytes = pinInput.getBytes();
        if(bytes.length > 0 && label.isEmpty()) {
            pinInput = pinInput.substring(0, code);
        } else {
            pinInput += label;
        }
        bytes = pinInput.getBytes();
        setPinProgress(bytes.length);
        if(bytes.length == 6) {
            verifyPin();
            return;
        }
        showProgressDescription();
    }

    /**
     * Fills idx of the six dots set in readIntentExtras; 0 clears them after a mismatch.
     */
    public void setPinProgress(int idx) {
        pinCodeView.refresh(idx);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the toolbar with an up arrow, the indeterminate progress dialog and the notification
     * dialog before readIntentExtras, which may show that dialog at once.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pincode);

        this.toolbar = findViewById(R.id.my_toolbar);
        this.toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        this.toolbar.setTitle(getResources().getString(R.string.auth_pincode_title));
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = this;
        descriptionView = findViewById(R.id.auth_description);
        progressDialog = new ProgressDialog((Activity) context);
        progressDialog.setIndeterminate(true);

        notiDialog = new Dialog(this, R.style.Dialog);
        notiDialog.setContentView(R.layout.noti_dlg);
        // Not cancelable, so its OK button is the only way to close it.
        notiDialog.setCancelable(false);
        notiText = notiDialog.findViewById(R.id.noti_contents);
        notiButton = notiDialog.findViewById(R.id.noti_btnOk);

        readIntentExtras();

    }

    /**
     * Dismisses both dialogs and hides the keypad so no window outlives the activity; notiDialog
     * may already be null after a closing dismissal.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (progressDialog != null)
            progressDialog.dismiss();
        if (notiDialog != null && notiDialog.isShowing())
            notiDialog.cancel();
        if (pinKeypad != null)
            pinKeypad.hideKeyPad();

    }

    /**
     * The up arrow enabled in onCreate ends the flow as cancelled; other items go to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishCancelled();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
