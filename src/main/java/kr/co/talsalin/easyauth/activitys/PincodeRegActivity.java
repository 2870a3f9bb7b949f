/*
 * Registers or verifies a six-digit PIN and then completes a FIDO exchange with the server.
 * onCreate builds the views and dialogs, then initFromIntent loads the policy, sets up FidoHelper
 * and chooses "Reg" (enter twice and compare) or "Auth" (compare with the stored value). Keypad
 * input reaches onResult, and a complete PIN goes to onPinComplete. That starts ResponseThread,
 * whose reply goes through responseHandler to startFidoAuth. The FIDO listener then starts
 * StatusThread, and statusHandler acts on the returned status code. The fields operation, policy,
 * pinCode and the flags are shared across these steps, so the order of the calls matters.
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

import app.keypad.KeyPadListener;
import app.keypad.SecureInputBuffer;

import com.teltevio.talsalin.libstonepass_sdk.SSUserManager;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;
import kr.co.talsalin.easyauth.policy.PolicyDbHelper;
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

public class PincodeRegActivity extends AppCompatActivity implements KeyPadListener {
    private static final String LOG_TAG = PincodeRegActivity.class.getSimpleName();

    /**
     * Written by requestAuthResponse on the worker thread and read by responseHandler on the main
     * thread.
     */
    private String serverResponse;
    /**
     * Starts as the "Operation" extra, then initFromIntent resets it to "Reg" or "Auth";
     * handlePinLockout can also switch it to "Reg".
     */
    private String operation;
    private String duid;
    private EasyAuthMemberVO policy;

    private FidoHelper fidoHelper;
    private SSUserManager userManager;
    private SSUserManager.SSFidoListener fidoListener;
    private Context context;
    private TextView descriptionView;
    private ProgressDialog progressDialog;

    /**
     * Base64 of the encrypted PIN. In Reg it holds the first entry until the confirmation is
     * compared, and it is saved on success; in Auth it is passed to the FIDO call.
     */
    private String pinCode;
    /**
     * Characters typed so far; only its length is used, to draw dots and to detect completion.
     */
    private String enteredPin = "";
    /**
     * False until the first Reg entry is captured; once true, the next complete entry is treated
     * as the confirmation.
     */
    private boolean firstPinEntered = false;
    /**
     * "REG", "ADD", "REREG" or "", taken from the callback name; it selects what is saved on
     * success and which script finishWithCallback runs.
     */
    private String registrationType;
    private String callbackName;
    private String authTypeList;
    private UnikeyPadHelper pinController;
    private PinCodeRoundView pinRoundView;

    private Toolbar toolbar;
    /**
     * "P" plus the upper-cased Operation extra, e.g. "PAUTH" for "Auth"; it is prefixed to every
     * numeric code shown to the user.
     */
    private String errorCodePrefix;

    /**
     * Set after a successful Auth round, so the next initFromIntent pass forces "Reg".
     */
    private boolean authSucceeded = false;
    private boolean alreadyRegistered = false;
    /**
     * Built once in onCreate; showError's runnable and handlePinLockout fill in its text and
     * button.
     */
    Dialog errorDialog;
    TextView errorMessageView;
    Button errorOkButton;

    /**
     * Dismisses the progress dialog, then posts the error dialog 100 ms later; isFinish is handed
     * to PincodeRegErrorDialogRunnable.
     */
    private void showError(String errorMessage, boolean isFinish) {
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }
        Handler handler = new Handler();
        handler.postDelayed(new PincodeRegErrorDialogRunnable(this, errorMessage, isFinish), 100);
    }

    /**
     * Created during field initialisation on the main thread, so its callback runs on the main
     * thread with the string that ResponseThread put under "response".
     */
    Handler responseHandler = new Handler(new Handler.Callback() {
        @Override
        // Call Back method to handle messages sent
        public boolean handleMessage(final Message msg) {
            String response = msg.getData().getString("response");
            // Checks the stored serverResponse field for 1491, e.g. shown as "PAUTH1491". A null
            // field or an empty reply gives the network error with code 1000; anything else starts
            // the FIDO step.
            if (String.valueOf(1491).equals(serverResponse)) {
                showError(String.format(getResources().getString(R.string.auth_pincode_request_error), errorCodePrefix + serverResponse), true);
            } else if (serverResponse == null || "".equals(response)) {
                showError(String.format(getResources().getString(R.string.app_network_error), errorCodePrefix + "1000"), true);
            } else {
                startFidoAuth(operation, policy.getUserId(), response);
            }
            return true;
        }
    });

    /**
     * Runs the blocking server request off the main thread and hands the reply to responseHandler.
     */
    class ResponseThread extends Thread {
        @Override
        public void run() {
            Message msg = responseHandler.obtainMessage();
            String response = requestAuthResponse();
            Bundle bundle = new Bundle();
            bundle.putString("response", response);
            msg.setData(bundle);
            responseHandler.sendMessage(msg);
        }
    }

    /**
     * fidoToken must be set before start(); the resulting status code reaches statusHandler under
     * "statusCode".
     */
    class StatusThread extends Thread {
        String fidoToken;

        @Override
        public void run() {
            Message msg = statusHandler.obtainMessage();
            int statusCode = sendFidoAuth(fidoToken);
            Bundle bundle = new Bundle();
            bundle.putInt("statusCode", statusCode);
            msg.setData(bundle);
            statusHandler.sendMessage(msg);
        }
    }

    /**
     * Registers a listener with the user manager, passing the user id, the server reply, the
     * encrypted pinCode and "PINCODE". Success starts StatusThread; failure shows an error and
     * finishes.
     */
    private void startFidoAuth(String operation, String userId, String response) {
        fidoListener = new SSUserManager.SSFidoListener() {
            public void authenticationSucceeded(String fidoToken) {
                StatusThread sendUafResponseThread = new StatusThread();
                sendUafResponseThread.fidoToken = fidoToken;
                sendUafResponseThread.setDaemon(true);
                sendUafResponseThread.start();
            }

            public void authenticationFailed(int errorCode, String errorMsg) {
                String logMsg = String.format(getResources().getString(R.string.auth_pincode_request_error),  errorCodePrefix + String.valueOf(errorCode));
                // Only code 255 appends the library's message; e.g. code 7 shows just prefix plus
                // "7".
                if (errorCode == 255) logMsg += "\n" + errorMsg;

                showError(logMsg, true);
            }
        };
        userManager.setFidoListener(fidoListener, this, userId, response, pinCode, "PINCODE", false);
    }

    /**
     * Called on ResponseThread, so the progress dialog is shown through runOnUiThread; the reply
     * is also kept in serverResponse for responseHandler's checks.
     */
    private String requestAuthResponse() {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.show();
            }
        });
        serverResponse = fidoHelper.requestFidoServer(operation, "", "PINCODE", duid, policy);
        return serverResponse;
    }

    /**
     * Called on StatusThread; sends the token with the operation, "1" and registrationType, and
     * returns the status that statusHandler interprets.
     */
    private int sendFidoAuth(String fidoToken) {
        ((Activity) context).runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.show();
            }
        });
        return fidoHelper.responseFidoServer(fidoToken, operation, "1", policy, registrationType);
    }

    /**
     * Runs from onCreate and again after a successful Auth; each run re-reads the extras before
     * choosing the operation again.
     */
    private void initFromIntent() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            operation = extras.getString("Operation");
            callbackName = extras.getString("callback");
            errorCodePrefix = "P" + operation.toUpperCase();

            authTypeList = extras.getString("USER_AUTH_TYPE_LIST");
            String policyString = extras.getString("POLICY");
            // A POLICY string that fails to parse is only logged.
            try {
                JSONObject policyJson = new JSONObject(policyString);
                policy = new EasyAuthMemberVO(policyJson);
                policy.setPushToken(AuthConstants.currentUserKey);

                DeviceIdProvider deviceProvider = new DeviceIdProvider();
                policy.setDeviceId(deviceProvider.getDeviceId(context));
            } catch (JSONException e) {
                Log.e(LOG_TAG, "[PincodeRegActivity init] JSONException " + e.getMessage());
            }
            // Maps the web callback name to the registration type; unknown names give "".
            if ("fn_callbackEasyAuthReg".equals(callbackName)){
                registrationType = "REG";
            }else if("fn_callbackAuthAdd".equals(callbackName)){
                registrationType = "ADD";
            }else if("easyAuthReset.callbackEasyAuthReset".equals(callbackName)){
                registrationType = "REREG";
            }else{
                registrationType = "";
            }
        }

        fidoHelper = new FidoHelper(this, operation, policy.getUserId());

        // A nonzero init result is shown after the prefix and the screen finishes, so nothing
        // below runs.
        int setupRetVal = fidoHelper.init(policy.getSpUrl());
        if (setupRetVal != 0){
            showError(String.format(getResources().getString(R.string.auth_nosupport_app), errorCodePrefix + setupRetVal), true);
            return;
        } else {
            pinController = new UnikeyPadHelper(this, this);

            pinRoundView = (PinCodeRoundView) findViewById(R.id.pin_code_round_view);
            // Six matches the completion check in onResult.
            pinRoundView.setPinLength(6);
            showPinDots(0);
            enteredPin = "";
            userManager = fidoHelper.getUserManager();
            duid = userManager.SSGetDUID();

            alreadyRegistered = RestApi.isHscnfrm();

            // The encrypted PIN is stored under key "1" for this user. The operation is "Reg" when
            // nothing is stored, after an Auth success, or when alreadyRegistered is true;
            // otherwise it is "Auth".
            String registeredPin = Utils2.getPrefValue(getApplicationContext(), policy.getUserKey(), "1");
            if (registeredPin == null || registeredPin.isEmpty() || authSucceeded || alreadyRegistered) operation = "Reg";
            else operation = "Auth";

            // REG and REREG refuse to continue unless alreadyRegistered. Other types check the
            // lockout first when in Auth.
            if ("REG".equals(registrationType) || "REREG".equals(registrationType)) {
                if (!alreadyRegistered) {
                    showError(getResources().getString(R.string.no_hscnfrm), true);
                    return;
                }
            } else if ("Auth".equals(operation))
                if (handlePinLockout()) return;

            showPinPrompt();
        }
    }

    /**
     * Returns true only when the user's error limit for key "1" is reached and alreadyRegistered
     * is false; then the screen waits on the reset dialog. Called from initFromIntent and after
     * every wrong Auth entry.
     */
    private boolean handlePinLockout() {
        boolean needReg = new UserInfoHelper().isUserErrorLimitReached(context, "1", policy.getUserKey());
        if (!needReg) return needReg;

        // Reports the lockout to the server with "Y"; a successful REREG sends "N" for the same
        // user.
        RestApi.authFailRegister(policy.getOidKey(), policy.getSid(), policy.getUserId(), "Y");
        RestApi.appFailLog(policy.getSid(), policy.getUserId(), operation, "핀 등록오류 횟수 추가");

        if (progressDialog != null) progressDialog.dismiss();

        if (!alreadyRegistered) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    errorMessageView.setText(R.string.auth_pincode_error);
                    errorOkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            errorDialog.dismiss();
                            errorDialog = null;
                            MainActivity.webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Asks the main page to start its reset flow with type "1" and
                                    // this policy's identifiers before this screen closes.
                                    MainActivity.webView.loadUrl("javascript:easyAuthReset_v2.reset(\"1\", \"" + policy.getOidKey() + "\", \"" + policy.getSid() + "\", \"" + policy.getUserId() + "\", \"" + policy.getOidName() + "\");");
                                }
                            });
                            finishWithCallback();
                        }
            });
            errorDialog.show();
        }
    }, 100);
    }else{
        // When alreadyRegistered, reaching the limit switches to registering a new PIN instead of
        // blocking.
        operation = "Reg";
        needReg = false;
    }
        return needReg;
    }

    /**
     * Cancel path. For ADD it calls the named page callback and for REG it reloads the page; the
     * result is always RESULT_CANCELED.
     */
    final void finishWithCallback() {
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }
        if ("ADD".equals(registrationType)){
            MainActivity.webView.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.webView.loadUrl("javascript:" + callbackName + "();");
                }
            });
        } else if ("REG".equals(registrationType)) {
            MainActivity.webView.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.webView.loadUrl("javascript:location.reload();");
                }
            });
        }
        setResult(Activity.RESULT_CANCELED);
        finish();
    }

    private void showProgressDescription() {
        descriptionView.setText(R.string.auth_pincode_progress_description);
    }

    private void showPinPrompt() {
        if (operation.equals("Reg")) {
            descriptionView.setText(R.string.auth_pincode_reg_description);
        } else {
            descriptionView.setText(R.string.auth_pincode_auth_description);
        }
        pinController.showKeyPad();
    }

    private void showConfirmPrompt() {
        descriptionView.setText(R.string.auth_pincode_confirm_description);
        pinController.showKeyPad();
    }

    private void finishSuccess() {
        if (progressDialog != null && !isFinishing()) {
            progressDialog.dismiss();
        }
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Encrypts the secure keypad buffer with this user's key and IV into Base64, so only encrypted
     * strings are ever compared or stored. Any failure shows code 2003 and finishes.
     */
    private void onPinComplete() {
        final SecureInputBuffer secBuffer = SecureInputBuffer.getInstance();
        secBuffer.setDebug(false);
        String secBufferStr = "";
        try {
            UserInfoHelper userInfoHelper = new UserInfoHelper();
            secBufferStr = secBuffer.encryptToBase64(userInfoHelper.getKeypadKey(context, policy.getUserKey()), userInfoHelper.getKeypadIv(context, policy.getUserKey()));
        } catch (NoSuchAlgorithmException e) {
            Log.e(LOG_TAG, "[PincodeRegActivity complete] NoSuchAlgorithmException " + e.getMessage());
            showError(String.format(getResources().getString(R.string.auth_pincode_reg_error), errorCodePrefix + "2003"), true);
            return;
        } catch (UnsupportedEncodingException e) {
            Log.e(LOG_TAG, "[PincodeRegActivity complete] UnsupportedEncodingException " + e.getMessage());
            showError(String.format(getResources().getString(R.string.auth_pincode_reg_error), errorCodePrefix + "2003"), true);
            return;
        }catch (Exception e){
            Log.e(LOG_TAG, "[PincodeRegActivity complete] Exception " + e.getMessage());
            showError(String.format(getResources().getString(R.string.auth_pincode_reg_error), errorCodePrefix + "2003"), true);
            return;
        }

        // Auth: a mismatch raises the stored error count and shows it against the fixed limit 5
        // (e.g. count 2 fills the message with 5, 2, 5), clears the input and rechecks the
        // lockout. A match starts the server request.
        if (operation.equals("Auth")) {
            descriptionView.setText(R.string.auth_pincode_match_confirm_description);
            UserInfoHelper userInfoHelper = new UserInfoHelper();
            if (!Utils2.getPrefValue(getApplicationContext(), policy.getUserKey(), "1").equals(secBufferStr)) {
                int errorCount = userInfoHelper.increaseUserErrorCount(context, "1", policy.getUserKey());
                descriptionView.setText(String.format(getResources().getString(R.string.auth_pincode_nomatch_description), 5, errorCount, 5));
                showPinDots(0);
                enteredPin = "";
                handlePinLockout();
                return;
            }
            pinCode = secBufferStr;
            ResponseThread responseThread = new ResponseThread();
            responseThread.setDaemon(true);
            responseThread.start();
        } else {
            // Reg, first entry: keep the encrypted value and ask for confirmation. Second entry: a
            // mismatch clears the input but keeps the first value; a match starts the server
            // request.
            if (!firstPinEntered) {
                descriptionView.setText(R.string.auth_pincode_complete_description);
                pinCode = secBufferStr;
            } else {
                if (!pinCode.equals(secBufferStr)) {
                    descriptionView.setText(R.string.auth_pincode_confirm_nomatch_description);
                    showPinDots(0);
                    enteredPin = "";
                    pinController.showKeyPad();
                    return;
                }

                descriptionView.setText(R.string.auth_pincode_match_description);
                ResponseThread responseThread = new ResponseThread();
                responseThread.setDaemon(true);
                responseThread.start();
                return;
            }

            showPinDots(0);
            enteredPin = "";
            firstPinEntered = true;
            showConfirmPrompt();
        }
    }
    @Override
    public void onResult(String destination, int keyChar) {

        byte[] enteredPinBytes = enteredPin.getBytes();
        if (enteredPinBytes.length > 0 && destination.isEmpty())
            enteredPin = enteredPin.substring(0, keyChar);
        else enteredPin += destination;
        enteredPinBytes = enteredPin.getBytes();
        showPinDots(enteredPinBytes.length);
        if (enteredPinBytes.length == 6) {
            onPinComplete();
        } else {
            showProgressDescription();
        }
    }

    public void showPinDots(int dotCount) {
        pinRoundView.refresh(dotCount);
    }

    @Override
    public void onBackPressed(){
        finishWithCallback();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pincode);

        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        toolbar.setTitle(getResources().getString(R.string.auth_pincode_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = this;
        descriptionView = (TextView) findViewById(R.id.auth_description);
        progressDialog = new ProgressDialog((Activity) context);
        progressDialog.setIndeterminate(true);
        errorDialog = new Dialog(this, R.style.Dialog);
        errorDialog.setContentView(R.layout.noti_dlg);
        // Not cancelable, so only its OK button closes it.
        errorDialog.setCancelable(false);
        errorMessageView = (TextView) errorDialog.findViewById(R.id.noti_contents);
        errorOkButton = (Button) errorDialog.findViewById(R.id.noti_btnOk);

        initFromIntent();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(progressDialog != null && progressDialog.isShowing()) progressDialog.cancel();
        if(errorDialog != null && errorDialog.isShowing()) errorDialog.cancel();
        if (pinController != null) pinController.hideKeyPad();
    }

    /**
     * Runs on the main thread. Status 1200 is success: Auth resets the error count and reruns
     * initFromIntent, which now forces "Reg", so a verified user goes straight on to setting a new
     * PIN. Reg saves the PIN and finishes. Any other status shows a network error with that code.
     */
    Handler statusHandler = new Handler(new Handler.Callback() {
        @Override
        // Call Back method to handle messages sent
        public boolean handleMessage(final Message msg) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }

            int statusCode = msg.getData().getInt("statusCode");
            if (1200 == statusCode) {
                if (operation.equals("Auth")) {
                    new UserInfoHelper().resetUserErrorCount(context, "1", policy.getUserKey());
                    authSucceeded = true;

                    initFromIntent();
                } else {
                    new UserInfoHelper().resetUserErrorCount(context, "1", policy.getUserKey());

                    Utils2.savePref(getApplicationContext(), policy.getUserKey(), "1", pinCode);
                    String mainAuthType = Utils2.getPrefValue(getApplicationContext(), policy.getUserKey(), "MAIN_AUTH_TYPE");
                    // Makes the PIN the main auth type only when none is stored yet.
                    if (mainAuthType == null || mainAuthType.isEmpty()) {
                        Utils2.savePref(getApplicationContext(), policy.getUserKey(), "MAIN_AUTH_TYPE", "1");
                    }

                    if ("REG".equals(registrationType)) {
                        // REG stores the policy: it inserts a row for a new user, or clears the
                        // auth flag and marks this user's policy "Y". It then drops the stored
                        // values under keys "2" to "4", leaving the new one under "1".
                        PolicyDbHelper db = new PolicyDbHelper(context, "EasyAuth.db", null, 2);
                        if (db.countPolicies(policy.getUserKey()) == 0){
                            db.insertPolicy(policy.getUserKey(), policy.getPolicy());
                        }else{
                            db.updateAuthYn("N");
                            db.updatePolicyAndAuthYn(policy.getUserKey(), policy.getPolicy(), "Y");
                        }

                        Utils2.removePref(context, policy.getUserKey(), "2");
                        Utils2.removePref(context, policy.getUserKey(), "3");
                        Utils2.removePref(context, policy.getUserKey(), "4");
                    } else if ("REREG".equals(registrationType)){
                        RestApi.authFailRegister(policy.getOidKey(), policy.getSid(), policy.getUserId(), "N");

                    }

                    // Only REG and ADD store the auth type list received in the extras.
                    if ("REG".equals(registrationType) || "ADD".equals(registrationType))
                        Utils2.savePref(context, policy.getUserKey(), "USER_AUTH_TYPE_LIST", authTypeList);

                    MainActivity.webView.post(new Runnable() {
                        @Override
                        public void run() {
                            MainActivity.webView.loadUrl("javascript:" + callbackName + "();");
                        }
                    });

                    finishSuccess();
                }
                return true;
            } else {
                showError(String.format(getResources().getString(R.string.app_network_error), errorCodePrefix + String.valueOf(statusCode)), true);
                return false;
            }
        }
    });

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finishWithCallback();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
