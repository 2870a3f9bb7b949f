/*
 * Checks a drawn 3x3 unlock pattern against a stored value, then runs a FIDO exchange through
 * FidoHelper and SSUserManager. onCreate builds the views and dialogs, and init then reads the
 * intent extras into the policy, sets up the helper and stops early if the error limit is already
 * reached. A match starts ChallengeThread, whose result reaches challengeHandler and starts the
 * FIDO authentication; a mismatch raises the error counter. FIDO success then goes through
 * StatusCheckThread and statusHandler, or for Dereg through DeregThread and deregHandler, before
 * the activity finishes. Error messages use one shared dialog through showMessage.
 */
package kr.co.talsalin.easyauth.activitys;

import android.app.Activity;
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
import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;
import kr.co.talsalin.easyauth.util.AuthConstants;
import kr.co.talsalin.easyauth.util.DeviceIdProvider;
import kr.co.talsalin.easyauth.util.FidoHelper;
import kr.co.talsalin.easyauth.util.KeyStoreCipher;
import kr.co.talsalin.easyauth.util.RestApi;
import kr.co.talsalin.easyauth.util.UserInfoHelper;
import kr.co.talsalin.easyauth.util.Utils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the buttons, and onClick dispatches on the view id.
 */
public class PatternAuthActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String logTag = PatternAuthActivity.class.getSimpleName();
    private Toolbar toolbar;
    private Context context;
    /**
     * Holds the Operation extra; "Dereg" in any case sends FIDO success down the deregistration
     * path, and the value also builds errorCodePrefix.
     */
    private String operation;

    private Button cancelButton;
    private Button refreshButton;
    private Button nextButton;
    private Button saveButton;

    /**
     * Name of the JavaScript function called in MainActivity's web view after deregistration; it
     * is used only if isScriptName accepts it.
     */
    private String callbackName;
    /**
     * Member data parsed from the POLICY extra; the user key, ids and server URL all come from it.
     */
    private EasyAuthMemberVO policy;
    /**
     * USER_AUTH_TYPE_LIST extra, written back to preferences under the user key once
     * deregistration completes.
     */
    private String authTypeList;
    /** Prefix of the error codes shown to the user, "T" + operation */
    private String errorCodePrefix;

    private PatternLockView patternView;
    private TextView descriptionView;
    /**
     * Last pattern of at least four dots; startFidoAuth passes it to SSUserManager, so
     * verifyPattern must set it first.
     */
    private String pattern;

    // Fido Authenticator
    private SSUserManager.SSFidoListener fidoListener;
    private FidoHelper authHelper;
    private SSUserManager userManager;
    /**
     * Result of the FIDO server request, stored here and also returned by requestChallenge.
     */
    private String challenge;
    private String transaction;
    /**
     * Device id from userManager.SSGetDUID, set in init and sent with the challenge request.
     */
    private String duid;

    /**
     * Static, so it outlives the instance; onDestroy nulls it only when this activity owns it,
     * which keeps a newer instance's dialog.
     */
    private static ProgressDialog progressDialog;
    /**
     * These are package-private so PatternAuthErrorDialogRunnable and DismissClickListener can reuse this one
     * dialog. A finishing dismiss sets the dialog to null.
     */
    Dialog dialog;
    TextView dialogText;
    Button dialogOkButton;

    private PatternLockViewListener patternListener = new PatternLockViewListener() {

        @Override
        public void onStarted() {

        }

        @Override
        public void onCleared() {

        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            // Verification runs 100 ms later on this thread's looper instead of inside the
            // listener callback; patternToString turns the dots into the string compared with the
            // stored one.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    verifyPattern(PatternLockUtils.patternToString(patternView, pattern));
                }
            }, 100);
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> pattern) {
            // Called as each dot is added; while fewer than four dots are drawn it shows the
            // progress hint and the refresh button.
            showPatternTooShort(PatternLockUtils.patternToString(patternView, pattern));
        }
    };

    /**
     * Created during activity construction, so it runs on the main thread and receives
     * ChallengeThread's result under the "response" key.
     */
    Handler challengeHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (progressDialog != null) progressDialog.hide();

            Bundle b = msg.getData();
            String response = b.getString("response");
            // Exactly "1491" shows the no-pattern message, any other non-empty value is used as
            // the challenge, and null or empty is a network error. E.g. with operation "auth" the
            // prefix is "TAUTH", so the text gets "TAUTH1000".
            if (String.valueOf(1491).equals(response)) {
                showMessage(String.format(getResources().getString(R.string.auth_pattern_no_pattern), errorCodePrefix + response), true);
            } else if (response != null && !"".equals(response)) {
                startFidoAuth(operation, policy.getUserId(), response);
            } else {
                showMessage(String.format(getResources().getString(R.string.app_network_error), errorCodePrefix + "1000"), true);
            }

            return true;
        }
    });

    /**
     * Receives checkStatus's code from StatusCheckThread; getInt yields 0 if the key is missing.
     */
    Handler statusHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (progressDialog != null) progressDialog.hide();

            Bundle b = msg.getData();
            int statusCode = b.getInt("statusCode");
            // Only 1200 is success: the pattern error counter is reset and the activity finishes
            // with RESULT_OK. Any other code, including 0, is shown without the prefix, and
            // dismissing the dialog finishes the activity.
            if (1200 == statusCode) {
                new UserInfoHelper().resetUserErrorCount(context, "2", policy.getUserKey());
                finishWithSuccess();
                return true;
            } else {
                showMessage(String.format(getResources().getString(R.string.app_network_error), String.valueOf(statusCode)), true);
                return false;
            }
        }
    });

    /**
     * Last step of deregistration, reached from DeregThread; the bundle it gets is empty and not
     * read.
     */
    Handler deregHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {

            if (progressDialog != null) progressDialog.hide();
            // Removes the stored pattern under key "2", resets its error counter and restores the
            // auth type list before notifying the page.
            Utils2.removePref(getApplicationContext(), policy.getUserKey(), "2");

            new UserInfoHelper().resetUserErrorCount(context, "2", policy.getUserKey());

            Utils2.savePref(context, policy.getUserKey(), "USER_AUTH_TYPE_LIST", authTypeList);

            // webview로 콜백
            MainActivity.webView.post(new Runnable() {
                public void run() {
                    // isScriptName lets through only dotted identifiers, so the URL is a plain
                    // call such as "app.done();".
                    if (isScriptName(callbackName)) {
                        MainActivity.webView.loadUrl("javascript:" + callbackName + "();");
                    } else {
                        Log.e(logTag, "[PatternAuthActivity deregHandler] invalid callback name");
                    }
                }
            });
            // Deregistration also ends with RESULT_CANCELED; the page learns of success only
            // through the callback above.
            finishWithCancel();

            return true;
        }
    });

    /**
     * Background thread for the blocking status check; its response field must be set before
     * start.
     */
    class StatusCheckThread extends Thread {
        String response;
        public void run() {
            Message msg = statusHandler.obtainMessage();
            int statusCode = checkStatus(response);
            Bundle b = new Bundle();
            b.putInt("statusCode", statusCode);
            msg.setData(b);

            statusHandler.sendMessage(msg);
        }

    }

    /**
     * Fetches the challenge off the main thread; challengeHandler deals with a null or empty
     * result.
     */
    class ChallengeThread extends Thread {
        public void run() {
            Message msg = challengeHandler.obtainMessage();
            String response = requestChallenge();

            Bundle b = new Bundle();
            b.putString("response", response);
            msg.setData(b);

            challengeHandler.sendMessage(msg);
        }
    }

    /**
     * The dialog is filled and shown 100 ms later by PatternAuthErrorDialogRunnable; isError
     * decides whether dismissing it also finishes the activity.
     */
    private void showMessage(String msg, boolean isError) {
        if (progressDialog != null && !isFinishing()) progressDialog.hide();
        new Handler().postDelayed(new PatternAuthErrorDialogRunnable(this, msg, isError), 100);
    }

    /**
     * Shows the progress dialog on the UI thread, then sends an empty message to deregHandler.
     */
    class DeregThread extends Thread {
        public void run() {

            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.show();
                }
            });

            Message msg = statusHandler.obtainMessage();
            Bundle b = new Bundle();
            msg.setData(b);

            deregHandler.sendMessage(msg);
        }
    }

    /**
     * Null or fewer than four dots only resets the hint; a match starts the challenge request and
     * a mismatch counts an error.
     */
    private void verifyPattern(String pattern) {
        if (pattern != null && pattern.length() >= 4) {
            this.pattern = pattern;

            String prefPass = "";
            // Below API 21 the stored value is compared as read; from 21 on it is decrypted with a
            // key alias built from "PATTERN" and the user key. Any failure shows error 2002 and
            // stops.
            if (Build.VERSION.SDK_INT < 21) { // 21 : lollipop
                prefPass = Utils2.getPrefValue(getApplicationContext(), policy.getUserKey(), "2");
            } else {
                try {
                    prefPass = Utils2.getPrefValue(getApplicationContext(), policy.getUserKey(), "2");
                    String keyAlias = Utils2.keystoreKey("PATTERN", policy.getUserKey());
                    KeyStoreCipher ksc = new KeyStoreCipher(context);
                    prefPass = ksc.decrypt(keyAlias, prefPass);
                } catch (Exception e) {
                    Log.e(logTag, "[PatternAuthActivity complete] authenticationSucceeded " + operation + " Exception " + e.getMessage());
                    showMessage(String.format(getResources().getString(R.string.auth_pattern_auth_error), errorCodePrefix + "2002"), true);
                    return;
                }

            }

            if (prefPass.equals(pattern)) {
                descriptionView.setText(R.string.auth_pattern_match_description);
                cancelButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                // Daemon thread, so it does not keep the process alive; its result returns through
                // challengeHandler.
                Thread t = new ChallengeThread();
                t.setDaemon(true);
                t.start();
            } else {
                UserInfoHelper userInfoHelper = new UserInfoHelper();
                // The new count returned by increaseUserErrorCount goes into the mismatch text,
                // the dots are cleared for another try, and then the limit is checked.
                int tryCnt = userInfoHelper.increaseUserErrorCount(context, "2", policy.getUserKey());
                descriptionView.setText(String.format(getResources().getString(R.string.auth_pattern_nomatch_description), 5, tryCnt, 5));
                cancelButton.setVisibility(View.VISIBLE);
                refreshButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
                saveButton.setVisibility(View.GONE);
                patternView.clearPattern();
                checkAttemptsExceeded();
            }
        } else {
            descriptionView.setText(R.string.auth_pattern_progress_description);
        }
    }

    /**
     * Returns true and shows the blocking dialog once UserInfoHelper reports the limit for key
     * "2"; init uses the result to skip the rest of setup.
     */
    private boolean checkAttemptsExceeded() {

        UserInfoHelper userInfoHelper = new UserInfoHelper();
        boolean is_limit_reached = userInfoHelper.isUserErrorLimitReached(context, "2", policy.getUserKey());
        if (is_limit_reached) {
            // Reports the lock and logs the failure to the server before the dialog is shown.
            RestApi.authFailRegister(policy.getOidKey(), policy.getSid(), policy.getUserId(), "Y");
            RestApi.appFailLog(policy.getSid(), policy.getUserId(), operation, "패턴 인증오류 횟수 추가");
            if (progressDialog != null) progressDialog.hide();

            // The dialog is set up 500 ms later; its OK listener replaces any earlier one, clears
            // the dialog and asks the page to start the reset flow for type "2" before cancelling.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    dialogText.setText(R.string.auth_pattern_error);
                    dialogOkButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                            dialog = null;

                            MainActivity.webView.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Each value passes through jsString so quotes and percent
                                    // signs cannot break out of the javascript: URL.
                                    String fn = "javascript:easyAuthReset_v2.reset(\"2\", "
                                            + jsString(policy.getOidKey()) + ", " + jsString(policy.getSid()) + ", " + jsString(policy.getUserId()) + ", " + jsString(policy.getOidName()) + ");";
                                    MainActivity.webView.loadUrl(fn);
                                }
                            });
                            finishWithCancel();
                        }
                    });
                    dialog.show();
                }
            }, 500);

            return true;
        }
        return false;
    }

    /**
     * Quotes the value as a JSON string literal, which is also valid JavaScript, and turns % into
     * %25 so it survives the URL decoding of javascript: URLs. E.g. 50% becomes "50%25"; null
     * becomes the quoted text "null".
     */
    private static String jsString(String value) {
        return JSONObject.quote(String.valueOf(value)).replace("%", "%25");
    }

    /**
     * Accepts one or more dot-separated Java identifiers such as "app.onDone"; null, empty, "1a"
     * and "a..b" are rejected, and the -1 limit keeps trailing empty parts so "a." fails too.
     */
    private static boolean isScriptName(String name) {
        if (name == null || name.isEmpty()) return false;
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0))) return false;
            for (int i = 1; i < part.length(); i++) {
                if (!Character.isJavaIdentifierPart(part.charAt(i))) return false;
            }
        }
        return true;
    }

    /**
     * Registers a listener with SSUserManager and starts the pattern-type FIDO operation with the
     * verified pattern; the listener routes success by operation.
     */
    private void startFidoAuth(final String operation, final String user, final String challenge) {
        fidoListener = new SSUserManager.SSFidoListener() {
            @Override
            public void authenticationSucceeded(final String response) {
                // For any operation but Dereg, the authenticator response is sent to the server on
                // StatusCheckThread.
                if (!"Dereg".equalsIgnoreCase(operation)) {
                    StatusCheckThread t = new StatusCheckThread();
                    t.response = response;
                    t.setDaemon(true);
                    t.start();
                } else {
                    // Dereg 요청 응답 처리
                    try {
                        JSONObject o = new JSONObject(response);
                        int statusCode = o.getInt("statusCode");
                        // A Dereg response is JSON: statusCode 0 goes on to DeregThread, another
                        // code shows the delete error, a parse failure gives 2001 and any other
                        // exception 2000.
                        if (statusCode == 0) {
                            Thread t = new DeregThread();
                            t.setDaemon(true);
                            t.start();

                        } else {
                            showMessage(String.format(getResources().getString(R.string.auth_pattern_delete_error), String.valueOf(statusCode)), true);
                        }
                    } catch (JSONException je) {
                        Log.e(logTag, "[PatternAuthActivity fidoProcess] authenticationSucceeded " + operation + " JSONException " + je.getMessage());
                        showMessage(String.format(getResources().getString(R.string.parsing_error), errorCodePrefix + "2001"), true);
                    } catch (Exception e) {
                        Log.e(logTag, "[PatternAuthActivity fidoProcess] authenticationSucceeded " + operation + " Exception " + e.getMessage());
                        showMessage(String.format(getResources().getString(R.string.system_error), errorCodePrefix + "2000"), true);
                    }
                }
            }

            @Override
            public void authenticationFailed(final int errorCode, final String errString) {
                // The library's error text is appended only when the code is 0xFF.
                showMessage(String.format(getResources().getString(R.string.auth_pattern_request_error), String.valueOf(errorCode)) + (errorCode == 0xFF ? "\n" + errString : ""), true);
            }
        };

        userManager.setFidoListener(fidoListener, this, user, challenge, pattern, "PATTERN", false);
    }

    /**
     * Runs on ChallengeThread: shows the progress dialog via the UI thread, then blocks on
     * requestFidoServer.
     */
    private String requestChallenge() {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
        challenge = authHelper.requestFidoServer(operation, transaction, "PATTERN", duid, policy);
        return challenge;
    }

    /**
     * Runs on StatusCheckThread; passes the authenticator response to responseFidoServer and
     * returns its status code, which statusHandler tests for 1200.
     */
    private int checkStatus(String resp) {
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.show();
            }
        });
        return authHelper.responseFidoServer(resp, operation, "2", policy, "");
    }

    /**
     * Reads the intent extras and prepares the FIDO helper and user manager
     */
    private void init() {
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            operation = extras.getString("Operation");
            callbackName = extras.getString("callback");
            // Uppercases the operation for the error prefix, e.g. "Reg" gives "TREG".
            errorCodePrefix = "T" + operation.toUpperCase();
            authTypeList = extras.getString("USER_AUTH_TYPE_LIST");
            transaction = extras.getString("TRANSACTION");

            String policyJson = extras.getString("POLICY");
            try {
                JSONObject jsonObject = new JSONObject(policyJson);
                policy = new EasyAuthMemberVO(jsonObject);
                // Push token and device id are set on the policy after parsing, from
                // AuthConstants.currentUserKey and DeviceIdProvider.
                policy.setPushToken(AuthConstants.currentUserKey);
                policy.setDeviceId(new DeviceIdProvider().getDeviceId(context));
            } catch (JSONException e) {
                Log.e(logTag, "[PincodeRegActivity init] JSONException " + e.getMessage());
            }
        }
        
        authHelper = new FidoHelper(this, operation, policy.getUserId());
        // A non-zero result is appended to the prefix as the code, e.g. "TAUTH" and 3 give
        // "TAUTH3", and setup stops; dismissing the dialog finishes the activity.
        int result = authHelper.init(policy.getSpUrl());

        if (result != 0) {
            String msg = String.format(getResources().getString(R.string.auth_nosupport_app), errorCodePrefix + result);
            showMessage(msg, true);
            return;
        }

        // Checked before any drawing, so an already locked user sees the limit dialog at once.
        if (checkAttemptsExceeded()) return;

        // The user manager comes from the helper only after its init returned 0.
        userManager = authHelper.userManager;
        duid = userManager.SSGetDUID();

        resetUi();
    }

    /**
     * Initialise everything related to view
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FLAG_SECURE keeps the screen out of screenshots and non-secure displays while the
        // pattern is drawn.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_pattern);

        toolbar = findViewById(R.id.my_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        toolbar.setTitle(getResources().getString(R.string.auth_pattern_title));
        setSupportActionBar(toolbar);

        // 뒤로 가기 버튼 노출
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = this;

        patternView = findViewById(R.id.pattern_view);
        // A 3x3 grid; only patterns of at least four dots are checked.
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

        descriptionView = findViewById(R.id.auth_description);
        cancelButton = findViewById(R.id.btnCancel);
        refreshButton = findViewById(R.id.btnRefresh);
        nextButton = findViewById(R.id.btnNext);
        saveButton = findViewById(R.id.btnSave);
        cancelButton.setOnClickListener(this);
        refreshButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        progressDialog = new ProgressDialog((Activity) context);
        progressDialog.setIndeterminate(true);
        // Owning activity is recorded so onDestroy can tell this dialog from another instance's.
        progressDialog.setOwnerActivity(this);

        // One reusable non-cancelable dialog; each message replaces its text and OK listener.
        dialog = new Dialog(this, R.style.Dialog);
        dialog.setContentView(R.layout.noti_dlg);
        dialog.setCancelable(false);

        dialogText = (TextView) dialog.findViewById(R.id.noti_contents);
        dialogOkButton = (Button) dialog.findViewById(R.id.noti_btnOk);

        // init comes last because it uses the views, dialogs and context set above.
        init();
    }

    /**
     * do what is mentioned in on click for respective ids if you have registered for it
     *
     * @param v view on which you have clicked
     */
    @Override
    public void onClick(View v) {
        // Refresh clears the drawn dots and restores the starting text and buttons.
        switch (v.getId()) {
            case R.id.btnCancel:
                finishWithCancel();
                break;
            case R.id.btnRefresh:
                patternView.clearPattern();
                resetUi();
                break;
        }
    }

    /**
     * Finishes this activity with result code
     * {@link Activity#RESULT_CANCELED}
     */
    final void finishWithCancel() {
        // Package-private so DismissClickListener can call it; the shared progress dialog is
        // hidden before finishing.
        if (progressDialog != null) progressDialog.hide();
        setResult(RESULT_CANCELED);
        finish();
    }

    private void showPatternTooShort(String pattern) {
        // Changes nothing once four or more dots are drawn.
        if (pattern == null || pattern.length() < 4) {
            descriptionView.setText(R.string.auth_pattern_progress_description);
            cancelButton.setVisibility(View.GONE);
            refreshButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.GONE);
            nextButton.setTextColor(getResources().getColor(R.color.colorGray));
            nextButton.setEnabled(false);
            saveButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reset the ui to default state
     */
    private void resetUi() {
        // Leaves only the cancel button visible, with next disabled and greyed.
        descriptionView.setText(R.string.auth_pattern_auth_description);
        saveButton.setText(R.string.auth_save_btn);
        cancelButton.setVisibility(View.VISIBLE);
        refreshButton.setVisibility(View.GONE);
        nextButton.setVisibility(View.GONE);
        nextButton.setTextColor(getResources().getColor(R.color.colorGray));
        nextButton.setEnabled(false);
        saveButton.setVisibility(View.GONE);
    }

    /**
     * Finishes this activity with result code {@link Activity#RESULT_OK}
     */
    private void finishWithSuccess() {
        if (progressDialog != null) progressDialog.hide();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels both dialogs so none stays shown after the activity is gone.
        if (progressDialog != null) progressDialog.cancel();
        if (progressDialog != null && progressDialog.getOwnerActivity() == this) progressDialog = null;
        if (dialog != null && dialog.isShowing()) dialog.cancel();
    }

    /**
     * determine which item on toolbar is clicked
     *
     * @param item item clicked
     * @return true if you have handled it else false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar up button cancels like the cancel button.
            case android.R.id.home:
                finishWithCancel();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
