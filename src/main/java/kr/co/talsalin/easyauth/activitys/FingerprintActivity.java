/*
 * Activity that runs fingerprint registration, authentication or deregistration for a policy
 * passed in Intent extras. onCreate builds the views and dialogs, then defers initFromIntent.
 * initFromIntent parses the extras, derives callbackMode, checks the device through FidoHelper,
 * and either starts the SDK directly for Dereg or, for other operations, fetches a server token in
 * requestAuth first. FidoListener receives the SDK results and calls back into showNotification,
 * finishWithSuccess, closeAndNotify or startFidoAuth. The package-private fields are the state
 * shared with those helper classes. Success ends with RESULT_OK and closing ends with
 * RESULT_CANCELED.
 */
package kr.co.talsalin.easyauth.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.teltevio.talsalin.libstonepass_sdk.SSUserManager;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;
import kr.co.talsalin.easyauth.util.AuthConstants;
import kr.co.talsalin.easyauth.util.DeviceIdProvider;
import kr.co.talsalin.easyauth.util.FidoHelper;
import kr.co.talsalin.easyauth.util.RestApi;

import org.json.JSONException;
import org.json.JSONObject;

public class FingerprintActivity extends AppCompatActivity implements View.OnClickListener {

    static final String logTag = FingerprintActivity.class.getSimpleName();

    Context context;
    /**
     * Built from the POLICY extra in initFromIntent, and dereferenced by nearly every later step.
     */
    EasyAuthMemberVO policy;
    String userAuthTypeList;
    String callbackName;
    String operation;
    /**
     * The fingerprint prompt. It stays null until initFromIntent gets past its device checks, and
     * it is set back to null after closing or success.
     */
    Dialog dialog;
    FidoHelper authManager;
    String duid;
    private String transaction;
    /**
     * "F" plus the upper-cased operation, e.g. "Auth" gives "FAUTH", which is put before every
     * numeric code shown to the user.
     */
    String errorCodePrefix;
    private SSUserManager userManager;
    /**
     * One of "REG", "ADD" or "REREG", derived from the callback name, or "" for any other name.
     */
    String callbackMode;

    private Button fingerAuthButton;
    private Toolbar myToolbar;

    TextView statusText;
    Dialog notiDialog;
    TextView notiText;
    Button notiOkButton;

    private ProgressDialog progressDialog;

    private SSUserManager.SSFidoListener ftListener;

    /**
     * The dialog is posted 100 ms later through ErrorDialogRunnable. With exit=true its OK button
     * closes the activity; with false it only hides the fingerprint dialog.
     */
    final void showNotification(String message, boolean exit) {

        if (progressDialog != null && ! this.isFinishing())
            progressDialog.hide();

        final Handler handler = new Handler();
        handler.postDelayed(new ErrorDialogRunnable(this, message, exit), 100);
    }

    final void closeAndNotify() {
        if (progressDialog != null && ! this.isFinishing())
            progressDialog.hide();

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        // ADD calls the page's callback and REG reloads the page. REREG and "" leave the WebView
        // alone.
        if ("ADD".equals(callbackMode)) {
            MainActivity.webView.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.webView.loadUrl("javascript:" + callbackName + "();");
                }
            });
        } else if ("REG".equals(callbackMode)) {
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

    @Override
    public void onBackPressed() {
        closeAndNotify();
    }

    /**
     * A non-zero device check ends the activity once the notice is dismissed. A failed fingerprint
     * check only shows a notice, so the user can retry.
     */
    final void startFidoAuth(String ops, String userId, String tranToken) {
        int errorCode = userManager.SSCheckDevice();
        if(errorCode != 0) {
            showNotification(String.format(getResources().getString(R.string.auth_fingerprint_no_bio), errorCodePrefix + errorCode), true);
            return;
        }

        if (!userManager.SSCheckFingerprint()) {
            showNotification(getResources().getString(R.string.auth_fingerprint_many_try), false);
            return;
        }

        // Each start installs a new FidoListener carrying ops, so a Dereg restart from the
        // listener replaces the earlier one.
        ftListener = new FidoListener(this, ops, userId);
        Log.d(logTag, tranToken);
        // For Dereg the callers pass the literal "FINGERPRINT" in place of a server token.
        userManager.setFidoListener(ftListener, this, userId, tranToken, "FINGERPRINT", "FINGERPRINT", false);
    }

    private void requestAuth() {
        String tranToken = authManager.requestFidoServer(operation, transaction, "FINGERPRINT", duid, policy);

        // The string compare comes first. A null token gives false here, goes to the last branch,
        // and shows code 1000, e.g. "FAUTH1000".
        if (String.valueOf(1491).equals(tranToken)) {
            showNotification(String.format(getResources().getString(R.string.auth_fingerprint_no_fingerprint), errorCodePrefix + tranToken), true);
        } else if (tranToken != null) {
            // The prompt is shown before the SDK starts listening.
            dialog.show();
            startFidoAuth(operation, policy.getUserId(), tranToken);
        } else {
            showNotification(String.format(getResources().getString(R.string.app_network_error), errorCodePrefix + "1000"), false);
        }
    }

    final void finishWithSuccess() {
        if (progressDialog != null && ! this.isFinishing())
            progressDialog.hide();

        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }

        setResult(RESULT_OK);
        finish();
    }

    private void initFromIntent() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            operation = extras.getString("Operation");
            callbackName = extras.getString("callback");
            // The "Operation" extra must be present, because it is upper-cased with no null check.
            errorCodePrefix = "F" + operation.toUpperCase();
            userAuthTypeList = extras.getString("USER_AUTH_TYPE_LIST");
            transaction = extras.getString("TRANSACTION");
            String policyString = extras.getString("POLICY");

            try {
                JSONObject jPolicy = new JSONObject(policyString);
                policy = new EasyAuthMemberVO(jPolicy);
                policy.setPushToken(AuthConstants.currentUserKey);

                DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
                policy.setDeviceId(deviceIdProvider.getDeviceId(context));

            } catch(JSONException e) {
                Log.e(logTag, "[FingerprintActivity init] JSONException " + e.getMessage());
            }

            // The callback name picks the mode, e.g. "fn_callbackAuthAdd" gives "ADD"; an unknown
            // name gives "".
            if ("fn_callbackEasyAuthReg".equals(callbackName)) {
                callbackMode = "REG";
            } else if ("fn_callbackAuthAdd".equals(callbackName)) {
                callbackMode = "ADD";
            } else if ("easyAuthReset.callbackEasyAuthReset".equals(callbackName)) {
                callbackMode = "REREG";
            } else {
                callbackMode = "";
            }
        }

        // Everything from here needs policy to have been parsed, because it is used with no null
        // check.
        authManager = new FidoHelper(this, operation, policy.getUserId());
        int errorCode = authManager.initAndCheckDevice(policy.getSpUrl());

        if (errorCode != 0) {
            String message;

            // -3 gets the not-registered message and any other non-zero code the not-supported
            // one; both close on OK.
            if(errorCode == -3) {
                message = String.format(getResources().getString(R.string.auth_noreg_bio), errorCodePrefix + errorCode);
            } else {
                message = String.format(getResources().getString(R.string.auth_nosupport_bio), errorCodePrefix + errorCode);
            }

            showNotification(message, true);
            return;

        }

        // userManager is set only after the device check passes, and onStart and the cancel button
        // rely on that.
        userManager = authManager.userManager;
        duid = userManager.SSGetDUID();

        boolean hscnfrm = RestApi.isHscnfrm();
        // REG mode is refused when RestApi.isHscnfrm() is false.
        if ("REG".equals(callbackMode) && ! hscnfrm) {
            showNotification(getResources().getString(R.string.no_hscnfrm), true);
            return;
        }

        dialog = new Dialog(this, R.style.Dialog);
        dialog.setContentView(R.layout.fingerprint_dlg_container);
        statusText = (TextView) dialog.findViewById(R.id.fingerprint_dlg_status);

        dialog.setOnKeyListener(new Dialog.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {

                // swallow the back key while the fingerprint dialog is showing
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (dialog != null && dialog.isShowing()) {
                        return true;
                    }
                }

                return false;
            }
        });

        dialog.setCanceledOnTouchOutside(false);

        Button fingerprintCloseButton = (Button) dialog.findViewById(R.id.fingerprint_cancel_button);
        fingerprintCloseButton.setOnClickListener(this);

        // Dereg skips the server request, and the SDK runs straight away.
        if ("Dereg".equalsIgnoreCase(operation)) {
            dialog.show();
            startFidoAuth(operation, policy.getUserId(), "FINGERPRINT");
        } else {
            requestAuth();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_fingerprint);

        myToolbar = (Toolbar)findViewById(R.id.my_toolbar);
        myToolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        myToolbar.setTitle(getResources().getString(R.string.auth_fingerprint_title));

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = this;
        fingerAuthButton = (Button) findViewById(R.id.btnAuth);
        fingerAuthButton.setOnClickListener(this);

        progressDialog = new ProgressDialog((Activity) context);
        progressDialog.setIndeterminate(true);

        notiDialog = new Dialog(this, R.style.Dialog);
        notiDialog.setContentView(R.layout.noti_dlg);
        notiDialog.setCancelable(false);

        notiText = (TextView) notiDialog.findViewById(R.id.noti_contents);
        notiOkButton = (Button) notiDialog.findViewById(R.id.noti_btnOk);

        final Handler handler = new Handler();
        // The 1 ms post makes initFromIntent run in a later main-thread message, after onCreate
        // has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                initFromIntent();
            }
        }, 1);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnAuth:
                // The on-screen button repeats the same start path that initFromIntent takes.
                if ("Dereg".equalsIgnoreCase(operation)) {
                    dialog.show();
                    startFidoAuth(operation, policy.getUserId(), "FINGERPRINT");
                } else {
                    requestAuth();
                }
                break;
            case R.id.fingerprint_cancel_button:
                // Cancel stops the SDK scan and hides the prompt but keeps the activity open, so
                // the button can start again.
                userManager.SSCancelFingerprint();
                dialog.dismiss();
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both dialogs are cancelled here so that no dialog window outlives the activity.
        if(progressDialog != null) {
            progressDialog.cancel();
        }

        if(notiDialog != null && notiDialog.isShowing()) {
            notiDialog.cancel();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow behaves like back, ending with RESULT_CANCELED and the
                // WebView call for the mode.
                closeAndNotify();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Only for Auth, and only once init has set userManager and dialog, a restart cancels any
        // running scan and fetches a fresh token. The first start skips this because both are
        // still null.
        if ("Auth".equalsIgnoreCase(operation)) {
            if(userManager != null && dialog != null) {
                userManager.SSCancelFingerprint();
                dialog.dismiss();

                requestAuth();
            }
        }
    }
}
