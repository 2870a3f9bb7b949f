/*
 * Shows a success screen and, when AuthConstants.callbackUrl is set, opens it in a browser one
 * second later with currentPolicy appended as ACCESS_TOKEN. The confirm button or any pause of the
 * screen, such as the browser coming up over it, ends it with RESULT_CANCELED.
 */
package kr.co.talsalin.easyauth.activitys;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.util.AuthConstants;

public class AuthenticatedSuccessActivity extends AppCompatActivity implements View.OnClickListener {

    private Toolbar toolbar;
    private Button   confirmButton;

    @Override
    public void onClick(View view) {
        if(view.getId()==R.id.btnConfirm) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_authenticated_success);

        toolbar= findViewById(R.id.my_toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
        toolbar.setTitle(getResources().getString(R.string.auth_activity_title));
        setSupportActionBar(toolbar);

        confirmButton=findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);

        // A null or empty callback skips the browser step, leaving only the confirm button or a
        // pause to close the screen.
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

    }

    @Override
    protected void onPause(){
        super.onPause();
        // Finishing on pause makes the screen single-use: once the browser or anything else covers
        // it, it is gone.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override protected void onStop(){
        super.onStop();

    }

}
