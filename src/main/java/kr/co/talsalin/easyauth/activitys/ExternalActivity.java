/*
 * Receives a VIEW intent, reads its ACCESS_TOKEN and CALLBACK query values, and stores CALLBACK as
 * AuthConstants.callbackUrl. It clears currentPolicy, sets failCount to 1, forwards the token to
 * SplashActivity, and closes itself.
 */
package kr.co.talsalin.easyauth.activitys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import kr.co.talsalin.easyauth.util.AuthConstants;

/**
 * Intent 메세지를 받아오는 프록시용 엑티비티 (파라미터를 받아서, SplashActivity 로 넘겨준다)
 */
public class ExternalActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AuthConstants.failCount=1;
        String policy="", userKey="";
        Intent intent=getIntent();
        // For a non-VIEW intent or one without data, both values stay ""; getQueryParameter
        // returns null for an absent key, so either value can also be null.
        if(Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri=intent.getData();
            if(uri!=null) {
                policy=uri.getQueryParameter("ACCESS_TOKEN");
                userKey=uri.getQueryParameter("CALLBACK");
            }
        }

        AuthConstants.currentPolicy="";
        AuthConstants.callbackUrl=userKey;
        Intent intent2=new Intent(this, SplashActivity.class);
        intent2.putExtra("ACCESS_TOKEN", policy);
        // CLEAR_TOP finishes any activities above an existing SplashActivity in the task, so
        // SplashActivity is brought back on top instead of being stacked again.
        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent2);
        finish();
    }
}
