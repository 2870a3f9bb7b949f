/*
 * Runs a user's stored authentication policy as a chain of separate auth screens, then records
 * success and ends the app process. onCreate builds the dialogs and calls checkAuthStatus, which
 * loads the policy from PolicyDbHelper. Method code "1" launches only the main auth type saved in
 * preferences. "2" first demands at least two registered FIDO types. Any other code walks
 * AuthConstants.authTypeCodes in order. Each screen is started for a result, and onActivityResult
 * either advances the walk or finishes. completeAndExit writes the outcome to the database, may
 * open AuthConstants.callbackUrl, and kills the process two seconds later.
 */
package kr.co.talsalin.easyauth.activitys;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.policy.PolicyDbHelper;
import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;
import kr.co.talsalin.easyauth.util.AuthConstants;
import kr.co.talsalin.easyauth.util.UserInfoHelper;
import kr.co.talsalin.easyauth.util.Utils2;

/**
 * 인증방법별 인증창을 보여주는 화면
 */
public class AuthenticatedActivity extends AppCompatActivity {
    private static final String TAG=AuthenticatedActivity.class.getSimpleName();

    private Toolbar toolbar;
    private Context  context;
    /**
     * Static, so it outlives this instance; onDestroy clears it only when this activity owns it,
     * which leaves a dialog made by a newer instance in place.
     */
    public static ProgressDialog progressDialog;
    private Dialog dialog;
    private TextView messageView;
    private Button   okButton;

    EasyAuthMemberVO authInfo;
    /**
     * Shared position into the parallel arrays AuthConstants.authTypeCodes and authActivities; the
     * same index picks both the type code and the activity class that verifies it.
     */
    private int authIndex=0;
    private UserInfoHelper authChecker=new UserInfoHelper();

    /**
     * The OK listener is replaced on every call, so only the latest finish flag applies; with
     * finish true the screen closes with RESULT_CANCELED.
     */
    private void showMessage(String message,boolean finish) {
        messageView.setText(message);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                dialog.dismiss();
                if(finish) {
                    dialog=null;
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }

            }
        });
        dialog.show();
    }

    private void completeAndExit() {
        // Runs updateAuthYn("N") before updatePolicyAndAuthYn(..., "Y") for this user key, so the
        // Y write for this user comes last.
        PolicyDbHelper dbHelper=new PolicyDbHelper(context,"EasyAuth.db",null,2);
        dbHelper.updateAuthYn("N");
        dbHelper.updatePolicyAndAuthYn(authInfo.getUserKey(),authInfo.toJson().toString(),"Y");

        // The callback runs 1000 ms from now, before the 2000 ms process kill below, and carries
        // AuthConstants.currentPolicy as ACCESS_TOKEN.
        if(AuthConstants.callbackUrl!=null && !AuthConstants.callbackUrl.isEmpty()) {
            // 콜백 주소를 브라우저로 열어준다
            Handler delay=new Handler();
            delay.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String url= AuthConstants.callbackUrl+"?ACCESS_TOKEN="+ AuthConstants.currentPolicy;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                }
            },1000);
        }

        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.hide();
                progressDialog.setMessage("통합인증이 완료되었습니다.");
                progressDialog.show();
            }
        });

        // The shared static state is reset before the process is killed, so a later launch in the
        // same process would not reuse the old fail count or callback.
        Handler delay=new Handler();
        delay.postDelayed(new Runnable() {
            @Override
            public void run() {
                AuthConstants.failCount=0;
                AuthConstants.callbackUrl="";


                moveTaskToBack(true);
                finish();
                // 앱 프로세스를 강제종료
                android.os.Process.killProcess(android.os.Process.myPid());

            }
        },2000);
    }

    // 다음인증 진행
    private void proceedNextAuth() {
        // TRANSACTION stays "" when the intent has no extras and is passed unchanged to each auth
        // screen.
        Bundle bundle=getIntent().getExtras();
        String transaction="";
        if(bundle!=null)
            transaction=bundle.getString("TRANSACTION");

        // Incremented on every call, including recursive skips, so it is positive whenever
        // onActivityResult runs after a launch.
        attemptCount++;

        // Example with three codes, index 0 registered, 1 disabled, 2 registered: index 0 is
        // launched; on OK authIndex becomes 1; 1 is skipped to 2 and launched; on OK authIndex
        // becomes 3 and completeAndExit runs.
        if(authIndex<AuthConstants.authTypeCodes.length) {
            if (authIndex < AuthConstants.authTypeCodes.length) {
                String authTypeCd = AuthConstants.authTypeCodes[authIndex];
                String authActivity = AuthConstants.authActivities[authIndex];

                boolean isEnabled = authChecker.isAuthTypeEnabled(getApplicationContext(),authInfo.getUserKey(), authTypeCd);
                String authEtc = Utils2.getPrefValue(getApplicationContext(),authInfo.getUserKey(), authTypeCd);
                if (isEnabled) {
                    Intent intent;

                    // 등록된 값이 없으면 이 인증방법은 건너뛴다
                    if (authEtc != null && !authEtc.isEmpty()) {
                        try {
                            // The entry in authActivities is a class name resolved at run time; an
                            // unknown name shows the not-registered message and ends the screen.
                            intent = new Intent(context, Class.forName(authActivity));
                        } catch (ClassNotFoundException e) {
                            Log.e(TAG,"[AuthenticatedActivity authenticated] ClassNotFoundException "+e.getMessage());
                            showMessage(String.valueOf(getResources().getString(R.string.auth_no_reg)),true);
                            return;
                        }
                        intent.putExtra("Operation", "Auth");
                        intent.putExtra("POLICY", authInfo.toJson().toString());
                        intent.putExtra("TRANSACTION",transaction);
                        // Returns at once; the chain continues only from onActivityResult with
                        // request code 0.
                        startActivityForResult(intent, 0);
                        return;
                    }
                }

                // A disabled or empty type is skipped by recursion, so the depth is at most the
                // number of auth type codes.
                authIndex++;
                proceedNextAuth();
            } else {
                completeAndExit();

            }
        } else {
            completeAndExit();
        }

    }

    // 저장된 정책의 인증방법이 사용가능한지 검사함
    private void checkAuthStatus() {

        UserInfoHelper checker=new UserInfoHelper();

        PolicyDbHelper dbHelper=new PolicyDbHelper(context,"EasyAuth.db",null,2);
        authInfo=dbHelper.loadPolicy();
        // If the checker reports false for this user key, no auth runs and the screen closes after
        // the message.
        if(!checker.hasUnusedAuthType(context,authInfo.getUserKey())) {
            showMessage(String.valueOf(getResources().getString(R.string.auth_no_reg)),true);
            return;
        }
        else if("1".equals(authInfo.getAuthMethodCd())) {
            authType= Utils2.getPrefValue(context, authInfo.getUserKey(), "MAIN_AUTH_TYPE");

            if(authType==null || authType.isEmpty()) {
                showMessage(String.valueOf(getResources().getString(R.string.auth_no_mainAuth)),true);
                return;
            }
            runMainAuth();

            return;
        }
        else if("2".equals(authInfo.getAuthMethodCd()) ) {
            // With fewer than two registered FIDO types, for example only one, the multi-auth
            // error is shown and the screen ends.
            if(checker.getRegisteredFidoTypeCount(context, authInfo.getUserKey())<2) {
                showMessage(String.valueOf(getResources().getString(R.string.auth_multiAuth_error)),true);
                return;
            }
        }

        // Reached for method "2" after the FIDO check and for any code other than "1" or "2".
        proceedNextAuth();
    }

    // 메인 인증수단을 따로 실행시킨다
    private String authType;
    private int attemptCount;
    private void runMainAuth() {
        Bundle bundle=getIntent().getExtras();
        String transaction="";
        if(bundle!=null)
            transaction=bundle.getString("TRANSACTION");

        // MAIN_AUTH_TYPE is 1-based: "2" selects index 1. A non-numeric value throws
        // NumberFormatException, and a value outside 1..length throws
        // ArrayIndexOutOfBoundsException.
        int index=Integer.parseInt(authType)-1;
        String authTypeCd = AuthConstants.authTypeCodes[index];
        String authActivity = AuthConstants.authActivities[index];
        Intent intent;

        String authEtc = Utils2.getPrefValue(getApplicationContext(),authInfo.getUserKey(), authTypeCd);

        // Like the walk, the main type needs a non-empty stored value before its screen can start;
        // otherwise the not-registered message closes this screen.
        if (authEtc != null && !authEtc.isEmpty()) {
            try {
                intent = new Intent(context, Class.forName(authActivity));
            } catch (ClassNotFoundException e) {
                Log.e(TAG,"[AuthenticatedActivity mainAuthenticated] ClassNotFoundException "+e.getMessage());
                showMessage(String.valueOf(getResources().getString(R.string.auth_no_reg)),true);
                return;
            }
            intent.putExtra("Operation","Auth");
            intent.putExtra("POLICY",authInfo.toJson().toString());
            intent.putExtra("TRANSACTION",transaction);
            startActivityForResult(intent, 0);
            return;
        }
        showMessage(String.valueOf(getResources().getString(R.string.auth_no_reg)),true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Under method "1" a single success completes everything. Any non-OK result finishes with
        // the default RESULT_CANCELED and no database update.
        if(resultCode==RESULT_OK){
            if ("1".equals(authInfo.getAuthMethodCd())) {
                completeAndExit();
            }
            else {
                // Moves past the type that just succeeded before the walk looks for the next one.
                if(attemptCount>0) authIndex++;
                proceedNextAuth();
            }
        }
        else
            finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticated);


        toolbar= findViewById(R.id.my_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        toolbar.setTitle(getResources().getString(R.string.auth_activity_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        context = this;

        // The dialog views and the progress dialog must exist before checkAuthStatus, because its
        // error paths call showMessage at once.
        dialog=new Dialog(this,R.style.Dialog);
        dialog.setContentView(R.layout.noti_dlg);
        dialog.setCancelable(false);
        messageView=dialog.findViewById(R.id.noti_contents);
        okButton=dialog.findViewById(R.id.noti_btnOk);

        progressDialog=new ProgressDialog((Activity)context);
        progressDialog.setIndeterminate(true);
        progressDialog.setOwnerActivity(this);

        checkAuthStatus();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(progressDialog!=null && progressDialog.isShowing()) progressDialog.cancel();
        if(progressDialog!=null && progressDialog.getOwnerActivity()==this) progressDialog=null;
        if(dialog!=null && dialog.isShowing()) dialog.cancel();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            // The toolbar's up arrow closes the screen with the default canceled result, stopping
            // the chain.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
