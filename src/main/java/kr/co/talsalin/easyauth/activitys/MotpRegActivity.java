/*
 * Obtains a mobile OTP serial number from the policy's API server, shows it, and on save registers
 * it with the SDK user manager and the server before storing it locally and notifying the main web
 * view. onCreate builds the toolbar and a reusable notice dialog, then calls initRegistration,
 * which reads the intent extras into the policy, operation, callback and action-type fields,
 * requests the serial number and keeps it in serialNumber. registerMotp depends on the userManager
 * and serialNumber that initRegistration sets, so it only works after that request has succeeded.
 * Every failure is shown through showNotice and ends the screen via finishWithCallback.
 */
package kr.co.talsalin.easyauth.activitys;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.teltevio.talsalin.libstonepass_sdk.SSUserManager;

import java.io.UnsupportedEncodingException;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.policy.PolicyDbHelper;
import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;
import kr.co.talsalin.easyauth.util.AuthConstants;
import kr.co.talsalin.easyauth.util.DeviceIdProvider;
import kr.co.talsalin.easyauth.util.EncryptHelper;
import kr.co.talsalin.easyauth.util.FidoHelper;
import kr.co.talsalin.easyauth.util.HttpUtil;
import kr.co.talsalin.easyauth.util.KeyStoreCipher;
import kr.co.talsalin.easyauth.util.RestApi;
import kr.co.talsalin.easyauth.util.Utils2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that the save button's clicks arrive in onClick and start
 * registerMotp.
 */
public class MotpRegActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG = MotpRegActivity.class.getSimpleName();

    private Toolbar toolbar;
    private Context context;
    private SSUserManager userManager = null;
    private Dialog dialog;

    private Button saveButton;
    private Button noticeOkButton;
    private TextView noticeContentsView;

    /**
     * Created and initialised in initRegistration; its userManager field is copied into
     * userManager for the SDK registration call.
     */
    private FidoHelper talsaLinManager;
    private String operation;
    private String callbackName;
    private String userAuthTypeList;
    private String actionType;

    private EasyAuthMemberVO myPolicy;
    /**
     * Built as "O" plus the upper-cased operation, so operation "reg" with error code 1000 is
     * shown as "OREG1000".
     */
    private String errorPrefix;
    /**
     * Set only when the server's SN request succeeds; registerMotp sends it as SECRETKEY and
     * stores it in preferences.
     */
    private String serialNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motp_reg);

        this.toolbar = (Toolbar) findViewById(R.id.my_toolbar);
        this.toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        this.toolbar.setTitle(getResources().getString(R.string.auth_motp_title));
        setSupportActionBar(this.toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        this.context = this;
        TextView otpKeyView = (TextView) findViewById(R.id.otp_secretKey);
        this.saveButton = (Button) findViewById(R.id.btnSave);
        this.saveButton.setOnClickListener(this);

        // The dialog cannot be cancelled, so the user must press its OK button, which showNotice
        // wires to dismiss and possibly finish.
        this.dialog = new Dialog(this, R.style.Dialog);
        this.dialog.setContentView(R.layout.noti_dlg);
        this.dialog.setCancelable(false);
        this.noticeContentsView = (TextView) this.dialog.findViewById(R.id.noti_contents);
        this.noticeOkButton = (Button) this.dialog.findViewById(R.id.noti_btnOk);

        initRegistration();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Read into a local because showNotice can set the field to null after finishing, and a
        // null dialog must be skipped here.
        Dialog d = this.dialog;
        if (d != null && d.isShowing()) {
            this.dialog.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is treated as a cancel: finishWithCallback sets RESULT_CANCELED and may notify or
        // reload the web page first.
        finishWithCallback();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finishWithCallback();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSave) {
            registerMotp();
        }
    }

    /**
     * Reuses the single dialog by replacing its text and OK listener on each call. When
     * shouldFinish is true, OK nulls the dialog so onDestroy does not touch it, then ends through
     * finishWithCallback. Every call in this class passes true. The isFinishing check keeps the
     * dialog from being shown on an activity that is already closing.
     */
    private void showNotice(String message, final boolean shouldFinish) {
        this.noticeContentsView.setText(message);
        this.noticeOkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MotpRegActivity.this.dialog.dismiss();
                if (shouldFinish) {
                    MotpRegActivity.this.dialog = null;
                    finishWithCallback();
                }
            }
        });
        if (!isFinishing()) {
            this.dialog.show();
        }
    }

    /*=============================
     * 모바일 OTP 일련번호(SN) 발급 요청 및 표시
     *=============================*/
    private void initRegistration() {
        Bundle intent = getIntent().getExtras();
        if (intent != null) {
            this.operation = intent.getString("Operation");
            this.callbackName = intent.getString("callback");
            this.errorPrefix = "O" + this.operation.toUpperCase();
            this.userAuthTypeList = intent.getString("USER_AUTH_TYPE_LIST");
            String json_policy = intent.getString("POLICY");

            try {
                JSONObject jsonObject = new JSONObject(json_policy);
                this.myPolicy = new EasyAuthMemberVO(jsonObject);
            } catch (JSONException e) {
                Log.e(LOG_TAG, "[MotpRegActivity init] JSONException " + e.getMessage());
            }

            // The JavaScript callback name picks the action type: "fn_callbackEasyAuthReg" gives
            // REG, "fn_callbackAuthAdd" gives ADD, the reset callback gives REREG, and anything
            // else gives an empty string. This value later controls the callbacks, the DB update
            // and the preference writes.
            if ("fn_callbackEasyAuthReg".equals(this.callbackName)) {
                this.actionType = "REG";
            } else if ("fn_callbackAuthAdd".equals(this.callbackName)) {
                this.actionType = "ADD";
            } else if ("easyAuthReset.callbackEasyAuthReset".equals(this.callbackName)) {
                this.actionType = "REREG";
            } else {
                this.actionType = "";
            }
        }

        this.talsaLinManager = new FidoHelper(this, this.operation, this.myPolicy.getUserId());

        // A non-zero init result is appended to the prefix, so a return of 3 with operation "reg"
        // is shown as "OREG3".
        int ret = this.talsaLinManager.init(this.myPolicy.getSpUrl());
        if (ret != 0) {
            showNotice(String.format(getResources().getString(R.string.auth_nosupport_app), this.errorPrefix + ret), true);
            return;
        }

        this.userManager = this.talsaLinManager.userManager;

        try {
            JSONObject reqJson = new JSONObject();
            reqJson.put("USERID", this.myPolicy.getUserId());
            reqJson.put("UPDATEFLAG", "1");
            reqJson.put("SYSTEMID", this.myPolicy.getSid());
            reqJson.put("DEVICEINFO", Build.MODEL);

            DeviceIdProvider deviceIdProvider = new DeviceIdProvider();
            JSONObject userInfoJson = new JSONObject();
            userInfoJson.put("OID_KEY", this.myPolicy.getOidKey());
            userInfoJson.put("SID", this.myPolicy.getSid());
            userInfoJson.put("USER_ID", this.myPolicy.getUserId());
            userInfoJson.put("AUTH_METHOD_CD", this.myPolicy.getAuthMethodCd());
            // The same "4" is later used as the RestApi auth type, the preference key for the
            // stored serial number and the default MAIN_AUTH_TYPE.
            userInfoJson.put("AUTH_TYPE", "4");
            userInfoJson.put("SP_URL", this.myPolicy.getSpUrl());
            userInfoJson.put("ACTION_TYPE", this.actionType);
            userInfoJson.put("PUSH_TOKEN", AuthConstants.currentUserKey);
            userInfoJson.put("DEVICE_ID", deviceIdProvider.getDeviceId(this.context));
            // USER_INFO is put in as a JSON string, not as a nested object, so it arrives
            // double-encoded inside the outer body.
            reqJson.put("USER_INFO", userInfoJson.toString());

            /* 정책에 따라 요청데이터 암호화 */
            String sendData;
            // When the policy says "Y", the whole request is encrypted with the policy's
            // certificate and sent as an envelope holding ENC_KEY and ENC_DATA. Otherwise the
            // plain JSON is sent.
            String encYn = this.myPolicy.getEncYn();
            if (encYn != null && "Y".equals(encYn)) {
                EncryptHelper cs = new EncryptHelper(this.context, true, this.myPolicy.getEncCertificate());
                String key = cs.getKey();
                String enc_data = cs.encrypt(reqJson.toString().getBytes("UTF-8"));

                JSONObject enc_json = new JSONObject();
                enc_json.put("ENC_KEY", key);
                enc_json.put("ENC_DATA", enc_data);
                sendData = enc_json.toString();
            } else {
                sendData = reqJson.toString();
            }

            Log.d(LOG_TAG, "apiURL::: " + this.myPolicy.getApiUrl());
            // A null response is reported as code 1000.
            String jsonRes = HttpUtil.postInSeparateThread(this.myPolicy.getApiUrl() + "/v2/otp/sn/request", "Content-Type:application/json;charset-utf-8", sendData);
            if (jsonRes == null) {
                showNotice(String.format(getResources().getString(R.string.auth_motp_sn_reg_error), this.errorPrefix + "1000"), true);
                return;
            }
            JSONObject jsonObject = new JSONObject(jsonRes);
            // RESULT is compared case-sensitively here, unlike the case-insensitive check in
            // registerMotp.
            if ("ERROR".equals(jsonObject.getString("RESULT"))) {
                String errCode = jsonObject.getString("ERRORCODE");
                showNotice(String.format(getResources().getString(R.string.auth_motp_sn_reg_error), this.errorPrefix + errCode), true);
                return;
            }

            // getString throws JSONException if SN is missing, which ends in the parse-error
            // notice with code 2001.
            this.serialNumber = jsonObject.getString("SN");

            /* 발급받은 SN 표시: 저장은 저장 버튼의 registerMotp 에서 */
            ((TextView) findViewById(R.id.otp_secretKey)).setText(this.serialNumber);
        } catch (JSONException e) {
            Log.e(LOG_TAG, "[MotpRegActivity init] JSONException " + e.getMessage());
            showNotice(String.format(getResources().getString(R.string.parsing_error), this.errorPrefix + "2001"), true);
        } catch (UnsupportedEncodingException e) {
            // Raised by getBytes("UTF-8") and reported as code 2000.
            showNotice(String.format(getResources().getString(R.string.auth_motp_sn_reg_error), this.errorPrefix + "2000"), true);
        }
    }

    /**
     * ADD runs the page's callback function, REG reloads the page, and REREG or an empty type
     * leaves the web view alone. Both calls are posted to MainActivity.webView's own thread. The
     * result is always RESULT_CANCELED.
     */
    private void finishWithCallback() {
        if ("ADD".equals(this.actionType)) {
            MainActivity.webView.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.webView.loadUrl("javascript:" + MotpRegActivity.this.callbackName + "();");
                }
            });
        } else if ("REG".equals(this.actionType)) {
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

    private void finishWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /*==================================
    * TalsaLin 모바일 OTP 등록 및 서버 등록 처리
    ==================================*/
    private void registerMotp() {
        // First step: register the serial number with the SDK through a REGMOTP command. An error
        // here stops before any server call or local storage.
        try {
            JSONObject reqJson = new JSONObject();
            reqJson.put("ACMD", "REGMOTP");
            reqJson.put("SECRETKEY", this.serialNumber);
            reqJson.put("SYSTEMID", this.myPolicy.getSid());
            reqJson.put("DEVICEINFO", Build.MODEL);

            // SECRETKEY 는 로그에 남기지 않음
            Log.d(LOG_TAG, "ACMD: REGMOTP");

            // A null reply from the SDK is reported as code 1002, and an ERROR result passes its
            // ERRORCODE through.
            String jsonRes = this.userManager.TalsaLin(reqJson.toString());
            if (jsonRes == null) {
                showNotice(String.format(getResources().getString(R.string.auth_motp_reg_error), this.errorPrefix + "1002"), true);
                return;
            }

            JSONObject jsonObject = new JSONObject(jsonRes);
            if ("ERROR".equalsIgnoreCase(jsonObject.getString("RESULT"))) {
                String errcode = jsonObject.getString("ERRORCODE");
                showNotice(String.format(getResources().getString(R.string.auth_motp_reg_error), this.errorPrefix + errcode), true);
                return;
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, "[MotpRegActivity registerMOtp] JSONException " + e.getMessage());
            showNotice(String.format(getResources().getString(R.string.parsing_error), this.errorPrefix + "2002"), true);
            return;
        }

        try {
            // Second step: server registration for auth type "4". Its RESULT is read as a boolean,
            // and false is shown as network error 1001.
            String jsonRes = RestApi.otpAuthReg(this.context, "4", this.myPolicy, this.actionType);
            JSONObject jsonObject = new JSONObject(jsonRes);
            if (!jsonObject.getBoolean("RESULT")) {
                showNotice(String.format(getResources().getString(R.string.app_network_error), this.errorPrefix + "1001"), true);
                return;
            }

            /* SN 저장 */
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Below API 21 the serial number is stored in preferences as plain text under key
                // "4".
                Utils2.savePref(getApplicationContext(), this.myPolicy.getUserKey(), "4", this.serialNumber);
            } else {  // Android 5.x 이상인 경우
                try {
                    // On API 21 and later the serial number is encrypted with a keystore alias
                    // derived from "MOTP" and the user key before being saved. Any failure there
                    // is code 2003 and stops before the callbacks.
                    String alias = Utils2.keystoreKey("MOTP", this.myPolicy.getUserKey());
                    KeyStoreCipher ksCipher = new KeyStoreCipher(this.context);
                    String otp_sn_enc = ksCipher.encrypt(alias, this.serialNumber);
                    Utils2.savePref(getApplicationContext(), this.myPolicy.getUserKey(), "4", otp_sn_enc);
                } catch (Exception ex) {
                    Log.e(LOG_TAG, "[MotpRegActivity registerMOtp] Exception " + ex.getMessage());
                    showNotice(String.format(getResources().getString(R.string.auth_motp_reg_error), this.errorPrefix + "2003"), true);
                    return;
                }
            }
            String mainAuthType = Utils2.getPrefValue(getApplicationContext(), this.myPolicy.getUserKey(), "MAIN_AUTH_TYPE");
            // OTP becomes the main auth type only if none is stored yet, so an existing choice is
            // kept.
            if (mainAuthType == null || ("".equals(mainAuthType))) {
                Utils2.savePref(getApplicationContext(), this.myPolicy.getUserKey(), "MAIN_AUTH_TYPE", "4");
            }

            if ("REG".equals(this.actionType)) {
                PolicyDbHelper policyDb = new PolicyDbHelper(this.context, "EasyAuth.db", null, 2);
                // For REG with no stored policy for this user key, the policy is inserted.
                // Otherwise updateAuthYn("N") runs first and this user's row is then written with
                // "Y". In the reverse order the later call would overwrite this user's "Y".
                int rowCount = policyDb.countPolicies(this.myPolicy.getUserKey());
                if (rowCount == 0) {
                    policyDb.insertPolicy(this.myPolicy.getUserKey(), this.myPolicy.getPolicy());
                } else {
                    policyDb.updateAuthYn("N");
                    policyDb.updatePolicyAndAuthYn(this.myPolicy.getUserKey(), this.myPolicy.getPolicy(), "Y");
                }

                /* 인증방식 1~3 저장값 제거 */
                Utils2.removePref(this.context, this.myPolicy.getUserKey(), "1");
                // Together with the previous call, this removes the saved values for auth types 1
                // to 3 under this user key after a fresh registration.
                Utils2.removePref(this.context, this.myPolicy.getUserKey(), "2");
                Utils2.removePref(this.context, this.myPolicy.getUserKey(), "3");
            }

            if ("REG".equals(this.actionType) || "ADD".equals(this.actionType)) {
                // The type list from the intent is saved for REG and ADD only, so REREG keeps the
                // stored list.
                Utils2.savePref(this.context, this.myPolicy.getUserKey(), "USER_AUTH_TYPE_LIST", this.userAuthTypeList);
            }

            // On success the page callback runs for every action type, unlike finishWithCallback,
            // and the result becomes RESULT_OK.
            MainActivity.webView.post(new Runnable() {
                @Override
                public void run() {
                    MainActivity.webView.loadUrl("javascript:" + MotpRegActivity.this.callbackName + "();");
                }
            });

            finishWithSuccess();

        } catch (JSONException e) {
            Log.e(LOG_TAG, "[MotpRegActivity registerMOtp] JSONException " + e.getMessage());
            // Covers a non-JSON server reply or a missing RESULT, reported as code 2004.
            showNotice(String.format(getResources().getString(R.string.parsing_error), this.errorPrefix + "2004"), true);
        }
    }
}
