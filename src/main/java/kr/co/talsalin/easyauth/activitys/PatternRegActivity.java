/*
 * Drives a pattern-lock screen that either registers a new pattern or checks the stored one before
 * re-registering, and completes each step through a FIDO exchange with the server. Drawn patterns
 * reach handlePatternInput through the lock view listener. A confirmed or matched pattern starts
 * RequestThread, whose reply returns to the main thread through responseHandler and feeds
 * startFidoRequest. The SDK listener then starts VerifyThread, and statusHandler stores the
 * pattern, policy and prefs when the status is 1200. The fields operation, policy, pattern,
 * confirming and authenticated are shared by all these steps, and initialize must run after
 * onCreate has bound the views.
 */
package kr.co.talsalin.easyauth.activitys;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.teltevio.talsalin.libstonepass_sdk.SSUserManager;

import java.util.List;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.policy.PolicyDbHelper;
import kr.co.talsalin.easyauth.util.AuthConstants;
import kr.co.talsalin.easyauth.util.DeviceIdProvider;
import kr.co.talsalin.easyauth.util.FidoHelper;
import kr.co.talsalin.easyauth.util.KeyStoreCipher;
import kr.co.talsalin.easyauth.util.RestApi;
import kr.co.talsalin.easyauth.util.UserInfoHelper;
import kr.co.talsalin.easyauth.util.Utils2;
import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;

import org.json.JSONException;
import org.json.JSONObject;

public class PatternRegActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG = PatternRegActivity.class.getSimpleName();

    private Context context = null;
    private SSUserManager userManager = null;
    /**
     * Replaced on each startFidoRequest call and handed to the SDK, which reports the FIDO outcome
     * through it.
     */
    private SSUserManager.SSFidoListener fidoListener = null;
    /**
     * Rebuilt by every initialize call; its userManager is copied into userManager, and both
     * RequestThread and VerifyThread call it off the main thread.
     */
    private FidoHelper authManager = null;


    private TextView descriptionView;
    private Button cancelButton;
    private Button refreshButton;
    private Button nextButton;
    private Button saveButton;
    private Toolbar toolbar;
    private PatternLockView patternView;

    /**
     * Single notice dialog built in onCreate and reused for every error; the dismiss paths set it
     * to null after dismissing.
     */
    Dialog dialog;
    TextView dialogText;
    Button dialogButton;
    private ProgressDialog progressDialog = null;
    private String responseValue;
    /**
     * Holds the first drawing during registration and the attempt during authentication;
     * statusHandler stores it and startFidoRequest passes it to the SDK. initialize resets it to
     * empty.
     */
    private String pattern;
    /**
     * Read from the intent first, but only to build errorPrefix (for example "Reg" gives "TREG",
     * so error 2002 shows as "TREG2002"); initialize then overwrites it with "Auth" or "Reg".
     */
    private String operation;
    private EasyAuthMemberVO policy = null;
    private String callback;
    /**
     * Derived from the callback name in initialize as REG, ADD, REREG or empty; it decides how the
     * policy is persisted and what cancelling does to the web page.
     */
    private String mode;
    private String errorPrefix;
    private String duid;
    private String authTypeList;
    /**
     * Set by the Next button; while it is true, a drawn pattern is compared with pattern instead
     * of replacing it.
     */
    private boolean confirming = false;
    /**
     * Set once the stored pattern has passed server verification, so the following initialize call
     * switches to Reg.
     */
    private boolean authenticated = false;
    /**
     * Result of RestApi.isHscnfrm, read in initialize; REG and REREG modes refuse to continue
     * while it is false.
     */
    private boolean registered = false;

    /**
     * Only completed and in-progress patterns are acted on; starting or clearing a drawing is
     * ignored.
     */
    private PatternLockViewListener patternListener = new PatternLockViewListener() {
        @Override
        public void onStarted() {
        }

        @Override
        public void onCleared() {
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> list) {
            // patternToString yields one character per dot on this 3x3 grid, so the string length
            // the handlers check equals the number of dots.
            handlePatternInput(PatternLockUtils.patternToString(patternView, list));
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> list) {
            // Called as each dot is added, so partial drawings of fewer than four dots keep the
            // hint text and leave Next disabled.
            showShortPatternMessage(PatternLockUtils.patternToString(patternView, list));
        }
    };


    /**
     * Built with the looper of the thread that creates the activity, so RequestThread's result is
     * handled where views may be touched. A reply of "1491" shows the pattern request error, an
     * empty or missing reply shows a network error with suffix 1000, and any other reply becomes
     * the access token for startFidoRequest.
     */
    Handler responseHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (null != progressDialog) progressDialog.hide();

            Bundle bundle = message.getData();
            String response = bundle.getString("response");

            if (String.valueOf(1491).equals(response)) {
                showErrorDialog(String.format(getResources().getString(R.string.auth_pattern_request_error), errorPrefix + response), true);
            } else {
                if (response != null && !"".equals(response)) {
                    startFidoRequest(operation, policy.getUserId(), response);
                } else {
                    showErrorDialog(String.format(getResources().getString(R.string.app_network_error), errorPrefix+"1000"), true);
                }
            }
            return true;
        }
    });


    /**
     * Runs the blocking server request off the main thread and posts its string result, which may
     * be null, under the key "response".
     */
    class RequestThread extends Thread {
        @Override
        public void run() {
            Message message = responseHandler.obtainMessage();
            String response = requestDuid();

            Bundle bundle = new Bundle();
            bundle.putString("response", response);
            message.setData(bundle);
            responseHandler.sendMessage(message);
        }
    }

    /**
     * Receives VerifyThread's status code on the main thread. Only 1200 counts as success; any
     * other code shows a network error whose code is the status itself, so prefix "TREG" and
     * status 500 give "TREG500".
     */
    Handler statusHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            if (null != progressDialog) progressDialog.hide();
            Bundle bundle = message.getData();
            int statusCode = bundle.getInt("statusCode");

            if(1200 == statusCode) {
                // A verified Auth only clears the pattern error count and re-runs initialize,
                // which now picks Reg so the user can draw the new pattern.
                if (operation.equals("Auth")) {
                    UserInfoHelper helper = new UserInfoHelper();
                    helper.resetUserErrorCount(context, "2", policy.getUserKey());
                    authenticated = true;
                    initialize();
                } else {
                    UserInfoHelper helper = new UserInfoHelper();
                    helper.resetUserErrorCount(context, "2", policy.getUserKey());
                    // Below API 21 the pattern is stored as given. From API 21 on it is encrypted
                    // under a keystore alias built from "PATTERN" and the user key, and a failure
                    // ends with code 2002 before the policy or other prefs are touched.
                    if (Build.VERSION.SDK_INT < 21) {
                        Utils2.savePref(getApplicationContext(), policy.getUserKey(), "2", pattern);
                    } else {
                        String encrypted;
                        try {
                            String alias = Utils2.keystoreKey("PATTERN", policy.getUserKey());
                            KeyStoreCipher keyStoreCipher = new KeyStoreCipher(getApplicationContext());
                            encrypted = keyStoreCipher.encrypt(alias, pattern);
                            Utils2.savePref(getApplicationContext(), policy.getUserKey(), "2", encrypted);
                        } catch (Exception e) {
                            Log.e(LOG_TAG, "[PatternRegActivity fidoProcess] authenticationSucceeded " + operation + " Exception " + e.getMessage());
                            showErrorDialog(String.format(getResources().getString(R.string.auth_pattern_reg_error), errorPrefix + "2002"), true);
                            return false;
                        }
                    }

                    // Pattern becomes the main auth type only when none is stored yet.
                    String mainAuthType = Utils2.getPrefValue(getApplicationContext(), policy.getUserKey(), "MAIN_AUTH_TYPE");

                    if(null == mainAuthType || mainAuthType.isEmpty()) {
                        Utils2.savePref(getApplicationContext(), policy.getUserKey(), "MAIN_AUTH_TYPE", "2");
                    }

                    if ("REG".equals(mode)) {
                        // REG inserts a policy row when this user key has none; otherwise
                        // updateAuthYn("N") runs first and then this user's row gets the new
                        // policy with flag Y.
                        PolicyDbHelper policyDbHelper = new PolicyDbHelper(context, "EasyAuth.db", null, 2);

                        if (policyDbHelper.countPolicies(policy.getUserKey()) == 0) {
                            policyDbHelper.insertPolicy(policy.getUserKey(), policy.getPolicy());
                        } else {
                            policyDbHelper.updateAuthYn("N");
                            policyDbHelper.updatePolicyAndAuthYn(policy.getUserKey(), policy.getPolicy(), "Y");
                        }

                        // The entries of types 1, 3 and 4 for this user are removed, leaving type
                        // 2 as the only one of these four.
                        Utils2.removePref(context, policy.getUserKey(), "1");
                        Utils2.removePref(context, policy.getUserKey(), "3");
                        Utils2.removePref(context, policy.getUserKey(), "4");
                    } else if ("REREG".equals(mode)) {
                        // Re-registration reports to the server with flag N, the opposite of the Y
                        // that handleLockout sends when the error limit is reached.
                        RestApi.authFailRegister(policy.getOidKey(), policy.getSid(), policy.getUserId(), "N");
                    }

                    if ("REG".equals(mode) || "ADD".equals(mode))
                        Utils2.savePref(context, policy.getUserKey(), "USER_AUTH_TYPE_LIST", authTypeList);

                    // The callback is inserted into a javascript: URL, so it runs only when it is
                    // a plain or dotted identifier; the call is posted to the web view's own
                    // queue.
                    if (isFunctionName(callback)) {
                        MainActivity.webView.post(new Runnable() {
                            @Override
                            public void run() {
                                MainActivity.webView.loadUrl("javascript:" + callback + "();");
                            }
                        });
                    }

                    finishWithSuccess();
                }
            } else {
                showErrorDialog(String.format(getResources().getString(R.string.app_network_error), errorPrefix+statusCode), true);
                return false;
            }
            return true;
        }
    });

    /**
     * token must be set before start; the code returned by requestStatus is posted under
     * "statusCode".
     */
    class VerifyThread extends Thread {
        String token;
        @Override
        public void run() {
            Message message = statusHandler.obtainMessage();
            int statusCode = requestStatus(token);
            Bundle bundle = new Bundle();
            bundle.putInt("statusCode", statusCode);
            message.setData(bundle);
            statusHandler.sendMessage(message);
        }
    }


    /**
     * Reads the intent extras, builds policy and FidoHelper, then decides between Auth and Reg:
     * Auth only when a type-2 pref exists, authentication has not passed yet and registered is
     * false. Called from onCreate and again after a successful Auth.
     */
    private void initialize() {
        Bundle bundle = getIntent().getExtras();

        if(bundle != null) {
            operation = bundle.getString("Operation");
            callback = bundle.getString("callback");
            errorPrefix = "T"+operation.toUpperCase();
            authTypeList = bundle.getString("USER_AUTH_TYPE_LIST");
            String jsonPolicy = bundle.getString("POLICY");

            try {
                JSONObject object = new JSONObject(jsonPolicy);
                policy = new EasyAuthMemberVO(object);

                policy.setPushToken(AuthConstants.currentUserKey);

                DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
                String deviceId = deviceIdProvider.getDeviceId(context);
                policy.setDeviceId(deviceId);

            } catch (JSONException e) {
                Log.e(LOG_TAG, "[PatternRegActivity init] JSONException " + e.getMessage());
            }

            // Only these exact callback names select a mode; any other or missing name leaves mode
            // empty, so neither the REG/REREG identity check nor REG persistence applies.
            if("fn_callbackEasyAuthReg".equals(callback)) mode = "REG";
            else if("fn_callbackAuthAdd".equals(callback)) mode = "ADD";
            else if("easyAuthReset.callbackEasyAuthReset".equals(callback)) mode = "REREG";
            else mode = "";
        }

        boolean hasError = false;
        String errorString = "";

        authManager = new FidoHelper(PatternRegActivity.this, operation, policy.getUserId());
        // A non-zero init result ends the screen with the unsupported-app message, using that
        // result as the code.
        int result = authManager.init(policy.getSpUrl());

        if (result != 0) {
            hasError = true;
            errorString = String.format(getResources().getString(R.string.auth_nosupport_app), errorPrefix+result);
        } else {
            // Clearing both the field and the view makes a re-run start from an empty drawing.
            pattern = "";
            patternView.clearPattern();

            userManager = authManager.userManager;
            duid = userManager.SSGetDUID();
            registered = RestApi.isHscnfrm();

            String value = Utils2.getPrefValue(getApplicationContext(), policy.getUserKey(), "2");
            if (null != value && value.isEmpty() == false && authenticated == false && registered == false) {
                operation = "Auth";
            } else {
                operation = "Reg";
            }

            if ("REG".equals(mode) || "REREG".equals(mode)) { // 등록인 경우에만
                if (registered == false ) { // 정책 등록 시 본인확인 여부 체크
                    hasError = true;
                    errorString = getResources().getString(R.string.no_hscnfrm);
                }
            }

            // For Auth, handleLockout can stop here if the error limit was already reached before
            // anything was drawn.
            if (true != hasError) {
                if (operation.equals("Auth")) {
                    hasError = handleLockout();
                    // handleLockout has already queued its own dialog.
                    if (hasError) return;
                }

                if (false == hasError) {
                    updateAuthButtons();
                }
            }
        }

        // errorString is set only together with hasError, on the unsupported-app and
        // identity-check paths.
        if (hasError) {
            showErrorDialog(errorString, true);
        }
    }

    /**
     * Shows the notice dialog with the given text after a short delay.
     */
    private void showErrorDialog(String text, boolean finish) {
        if (null != progressDialog && isFinishing() == false) {
            progressDialog.hide();
        }
        // The dialog is posted 100 ms later; the runnable skips showing it if the activity is
        // already finishing, and finish decides whether dismissing it also calls cancelAndFinish.
        Handler handler = new Handler();
        handler.postDelayed(new PatternRegErrorDialogRunnable(this, text, finish), 100);
    }

    /**
     * Only drawings of fewer than four dots change the UI. Outside confirmation, it resets the
     * buttons to Refresh plus a grey, disabled Next, so a too-short redraw disables Next again.
     */
    private void showShortPatternMessage(String pattern) {
        if (pattern == null || pattern.length() < 4) {
            descriptionView.setText(R.string.auth_pattern_progress_description);
            if (!confirming) {
                cancelButton.setVisibility(View.GONE);
                refreshButton.setVisibility(View.VISIBLE);
                nextButton.setVisibility(View.VISIBLE);
                nextButton.setTextColor(getResources().getColor(R.color.colorGray));
                nextButton.setEnabled(false);
                saveButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Handles a finished drawing in three ways: Auth compares it with the stored pattern, the
     * first Reg drawing records it, and the confirming Reg drawing compares it with the recorded
     * one. Drawings of fewer than four characters only reset the hint.
     */
    private void handlePatternInput(String pattern) {
        if (pattern == null || pattern.length() < 4) {
            descriptionView.setText(R.string.auth_pattern_progress_description);
        } else {
            if (operation.equals("Auth")) {
                String saved = "";
                String value = "";
                this.pattern = pattern;
                UserInfoHelper helper = new UserInfoHelper();

                // Reads the stored value the same way statusHandler wrote it: plain below API 21
                // and keystore-encrypted from 21 on. A decryption failure ends the screen with
                // code 2002.
                if (Build.VERSION.SDK_INT < 21) {
                    saved = Utils2.getPrefValue(getApplicationContext(), policy.getUserKey(), "2");
                } else {
                    try {
                        value = Utils2.getPrefValue(getApplicationContext(), policy.getUserKey(), "2");
                        String alias = Utils2.keystoreKey("PATTERN", policy.getUserKey());
                        KeyStoreCipher keyStoreCipher = new KeyStoreCipher(context);
                        saved = keyStoreCipher.decrypt(alias, value);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "[PatternAuthActivity complete] authenticationSucceeded " + operation + " Exception " + e.getMessage());
                        showErrorDialog(String.format(getResources().getString(R.string.auth_pattern_auth_error), errorPrefix + "2002"), true);
                        return;
                    }
                }

                // A match sends the request right away, with no Save step.
                if (saved.equals(pattern)) {
                    descriptionView.setText(R.string.auth_pattern_match_description);
                    cancelButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.GONE);

                    Thread thread = new RequestThread();
                    thread.setDaemon(true);
                    thread.start();
                } else {
                    // A mismatch raises the per-user type-2 error count, clears the drawing and
                    // lets handleLockout check the limit.
                    int count = helper.increaseUserErrorCount(context, "2", policy.getUserKey());
                    // The format receives the fixed 5, the new count and 5 again; a third failure
                    // gives the arguments 5, 3, 5.
                    descriptionView.setText(String.format(getResources().getString(R.string.auth_pattern_nomatch_description), 5, count, 5));
                    cancelButton.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                    nextButton.setVisibility(View.GONE);
                    saveButton.setVisibility(View.GONE);
                    patternView.clearPattern();
                    handleLockout();
                }
            } else {
                if (!confirming) {
                    descriptionView.setText(R.string.auth_pattern_complete_description);
                    cancelButton.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.VISIBLE);
                    nextButton.setVisibility(View.VISIBLE);
                    nextButton.setTextColor(getResources().getColor(R.color.colorBlack));
                    nextButton.setEnabled(true);
                    saveButton.setVisibility(View.GONE);
                    this.pattern = pattern;
                } else {
                    // A match enables Save and locks input so the confirmed pattern cannot change
                    // before saving. A mismatch clears the drawing but stays in confirm mode for
                    // another try.
                    if (this.pattern.equals(pattern)) {
                        descriptionView.setText(R.string.auth_pattern_match_confirm_description);
                        cancelButton.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.GONE);
                        nextButton.setVisibility(View.GONE);
                        saveButton.setVisibility(View.VISIBLE);
                        saveButton.setTextColor(getResources().getColor(R.color.colorBlack));
                        saveButton.setEnabled(true);
                        patternView.setInputEnabled(false);
                    } else {
                        descriptionView.setText(R.string.auth_pattern_confirm_nomatch_description);
                        cancelButton.setVisibility(View.VISIBLE);
                        refreshButton.setVisibility(View.GONE);
                        nextButton.setVisibility(View.GONE);
                        saveButton.setVisibility(View.VISIBLE);
                        saveButton.setTextColor(getResources().getColor(R.color.colorGray));
                        saveButton.setEnabled(false);
                        patternView.clearPattern();
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the type-2 error limit is reached and registered is false. In that
     * case it reports the failure with flag Y, logs it, and queues a dialog whose button runs the
     * web reset script and cancels. When registered is true it switches operation to Reg and
     * returns false.
     */
    private boolean handleLockout() {
        boolean lockedOut = false;
        UserInfoHelper helper = new UserInfoHelper();

        if(helper.isUserErrorLimitReached(context, "2", policy.getUserKey()) == true) { // error limit reached
            lockedOut = true;

            RestApi.authFailRegister(policy.getOidKey(), policy.getSid(), policy.getUserId(), "Y");
            RestApi.appFailLog(policy.getSid(), policy.getUserId(), operation, "패턴 등록오류 횟수 추가");

            if (null != progressDialog) {
                progressDialog.hide();
            }

            if (false == registered) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                                       public void run() {
                                           dialogText.setText(R.string.auth_pattern_error);
                                           dialogButton.setOnClickListener(new View.OnClickListener() {
                                               @Override
                                               public void onClick(View view) {
                                                   dialog.dismiss();
                                                   dialog = null;
                                                   MainActivity.webView.post(new Runnable() {
                                                       @Override
                                                       public void run() {
                                                           // Every value passes through jsString, so it lands
                                                           // as a quoted JavaScript string; the type "2" is a
                                                           // fixed literal.
                                                           MainActivity.webView.loadUrl("javascript:easyAuthReset_v2.reset(\"2\", " + jsString(String.valueOf(policy.getOidKey())) + ", " + jsString(String.valueOf(policy.getSid())) + ", " + jsString(String.valueOf(policy.getUserId())) + ", " + jsString(String.valueOf(policy.getOidName())) + ");");
                                                       }
                                                   });
                                                   cancelAndFinish();
                                               }
                                           });
                                           dialog.show();
                                       }
                                   }
                        , 100);
            } else {
                operation = "Reg";
                lockedOut = false;
            }
        }

        return lockedOut;
    }

    /**
     * Accepts a single identifier or a dot-separated chain such as
     * "easyAuthReset.callbackEasyAuthReset"; null, or anything with parentheses, spaces or quotes,
     * is rejected.
     */
    private static boolean isFunctionName(String name) {
        return name != null && name.matches("[A-Za-z_$][\\w$]*(\\.[A-Za-z_$][\\w$]*)*");
    }

    private static String jsString(String value) {
        return JSONObject.quote(value).replace("%", "\\u0025");
    }

    /**
     * Access 서버로 Fido 요청
     */
    private void startFidoRequest(String operation, String userKey, String accessToken) {
        // SDK error 255 appends the SDK's message on a new line, and every failure ends the
        // screen. On success the token goes to VerifyThread, which performs the status check off
        // the main thread.
        fidoListener = new SSUserManager.SSFidoListener() {
            public void authenticationFailed(int error, String message) {
                String errorMsg;
                String stringError = getResources().getString(R.string.auth_pattern_request_error);
                if(error == 255) {
                    errorMsg = "\n" + message;
                } else {
                    errorMsg = "";
                }

                showErrorDialog(String.format(stringError, errorPrefix + error) + errorMsg, true);
            }

            public void authenticationSucceeded(String token) {
                VerifyThread thread = new VerifyThread();
                thread.token = token;
                thread.setDaemon(true);
                thread.start();
            }
        };

        // accessToken is the reply that requestDuid obtained, and pattern is passed along with the
        // "PATTERN" type.
        userManager.setFidoListener(fidoListener, this, userKey, accessToken, pattern, "PATTERN", false);
    }

    /**
     * Access 서버로 Fido 요청
     */
    private String requestDuid() {
        // Runs on RequestThread: the progress dialog is shown through runOnUiThread, then the
        // blocking call's reply is kept in responseValue and returned.
        PatternRegActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.show();
            }
        });
        responseValue = authManager.requestFidoServer(operation, "", "PATTERN", duid, policy);
        return responseValue;
    }

    /**
     * Access 서버의 FIDO 인증 상태 조회
     */
    private int requestStatus(String token) {
        // Runs on VerifyThread; the returned status code is what statusHandler compares with 1200.
        PatternRegActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                progressDialog.show();
            }
        });
        return authManager.responseFidoServer(token, operation, "2", policy, mode);
    }

    /**
     * Each cancel path ends here. ADD runs the caller's callback, REG reloads the web page, and
     * REREG or an empty mode only closes; the result is always RESULT_CANCELED.
     */
    final void cancelAndFinish() {
        if (null != progressDialog && isFinishing() == false) {
            progressDialog.hide();
        }

        if ("ADD".equals(mode)) {
            if (isFunctionName(callback)) {
                MainActivity.webView.post(new Runnable() {
                    @Override
                    public void run() {
                        MainActivity.webView.loadUrl("javascript:" + callback + "();");
                    }
                });
            }
        } else if("REG".equals(mode)) {
            MainActivity.webView.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.webView.loadUrl("javascript:location.reload();");
                }
            });
        }

        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Resets to the starting layout. Reg shows a grey, disabled Next, while Auth hides Next
     * because a correct drawing submits on its own; Save is hidden in both.
     */
    private void updateAuthButtons() {
        if (operation.equals("Reg")) {
            descriptionView.setText(R.string.auth_pattern_reg_description);
            saveButton.setText(R.string.auth_save_btn);
            cancelButton.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.VISIBLE);
        } else {
            descriptionView.setText(R.string.auth_pattern_auth_description);
            saveButton.setText(R.string.auth_save_btn);
            cancelButton.setVisibility(View.VISIBLE);
            refreshButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
        }
        nextButton.setTextColor(getResources().getColor(R.color.colorGray));
        nextButton.setEnabled(false);
        saveButton.setVisibility(View.GONE);
    }

    /**
     * The confirm layout shows a grey, disabled Save until the second drawing matches the first.
     */
    private void updateConfirmButtons() {
        descriptionView.setText(R.string.auth_pattern_confirm_description);
        saveButton.setText(R.string.auth_save_btn);
        cancelButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        saveButton.setVisibility(View.VISIBLE);
        saveButton.setTextColor(getResources().getColor(R.color.colorGray));
        saveButton.setEnabled(false);
    }

    private void finishWithSuccess() {
        if (null != progressDialog && isFinishing() == false) {
            progressDialog.hide();
        }
        setResult(RESULT_OK);
        finish();
    }

    //
    // Override methods.
    //
    @Override
    public void onBackPressed() {
        cancelAndFinish();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnCancel:
                cancelAndFinish();
                break;
            case R.id.btnRefresh:
                patternView.clearPattern();
                updateAuthButtons();
                break;
            case R.id.btnNext:
                // Next clears the view and enters confirm mode, while pattern keeps the first
                // drawing.
                patternView.clearPattern();
                confirming = true;
                updateConfirmButtons();
                break;
            case R.id.btnSave:
                // Save starts the server request with the confirmed pattern.
                Thread thread = new RequestThread();
                thread.setDaemon(true);
                thread.start();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window out of screenshots and non-secure displays while a pattern
        // is drawn.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        setContentView(R.layout.activity_pattern);

        toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        toolbar.setTitle(getResources().getString(R.string.auth_pattern_title));

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = this;

        patternView = (PatternLockView) findViewById(R.id.pattern_view);
        // Three dots per side give the 3x3 grid whose single-character dot ids make the pattern
        // length equal the dot count.
        patternView.setDotCount(3);
        patternView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_size));
        patternView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_dot_selected_size));
        patternView.setPathWidth((int) ResourceUtils.getDimensionInPx(this, R.dimen.pattern_lock_path_width));
        patternView.setAspectRatioEnabled(true);
        patternView.setAspectRatio(2);
        patternView.setViewMode(0);
        patternView.setDotAnimationDuration(150);
        patternView.setPathEndAnimationDuration(100);
        patternView.setCorrectStateColor(ResourceUtils.getColor(this, R.color.colorPrimary));
        patternView.setInStealthMode(false);
        patternView.setTactileFeedbackEnabled(true);
        patternView.setInputEnabled(true);
        patternView.addPatternLockListener(patternListener);

        descriptionView = (TextView) findViewById(R.id.auth_description);

        cancelButton = (Button) findViewById(R.id.btnCancel);
        refreshButton = (Button) findViewById(R.id.btnRefresh);
        nextButton = (Button) findViewById(R.id.btnNext);
        saveButton = (Button) findViewById(R.id.btnSave);

        cancelButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Both dialogs must exist before initialize, which can show or fill them.
        progressDialog = new ProgressDialog(PatternRegActivity.this);
        progressDialog.setIndeterminate(true);

        dialog = new Dialog(this, R.style.Dialog);
        dialog.setContentView(R.layout.noti_dlg);
        dialog.setCancelable(false);

        dialogText = (TextView) dialog.findViewById(R.id.noti_contents);
        dialogButton = (Button) dialog.findViewById(R.id.noti_btnOk);

        // initialize runs last because it uses patternView, the buttons and the dialogs bound
        // above.
        initialize();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both dialogs are cancelled so neither outlives the activity window.
        if (null != progressDialog) {
            progressDialog.cancel();
        }

        if (null != dialog && true == dialog.isShowing()) {
            dialog.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            cancelAndFinish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
