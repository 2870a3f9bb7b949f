/*
 * Acts as the entry screen: it wakes and shows over the lock screen when the display is off,
 * handles push extras, clears notifications and the launcher badge, then forwards to MainActivity
 * and closes itself.
 */
package kr.co.talsalin.easyauth.activitys;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import kr.co.talsalin.easyauth.util.AuthConstants;
import kr.co.talsalin.easyauth.util.Utils2;

public class SplashActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!Utils2.isScreenOn2(this)) {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | 0x00400000);
        }

        // Empty defaults mean MainActivity gets both extras as empty strings when the intent
        // carries none.
        String accessToken = "";
        String transaction = "";
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            accessToken = bundle.getString("ACCESS_TOKEN");
            String action = bundle.getString("ACTION");
            // Both actions set the fail count to 2; only SIGN also reads a transaction.
            if ("MainActivity".equals(action)) {
                AuthConstants.failCount = 2;
            } else if ("SIGN".equals(action)) {
                AuthConstants.failCount = 2;
                transaction = bundle.getString("TRANSACTION");
            }
        }

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        // On Android versions before 8.0 the badge count is reset in storage and broadcast as 0
        // for this package's launcher activity.
        if (Build.VERSION.SDK_INT < 26) {
            Utils2.savePref(this, "pref", "badge_count", "0");

            Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intent.putExtra("badge_count", 0);
            intent.putExtra("badge_count_package_name", getPackageName());
            intent.putExtra("badge_count_class_name", Utils2.getLauncherActivityName(this));

            sendBroadcast(intent);
        }

        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("ACCESS_TOKEN", accessToken);
        intent.putExtra("TRANSACTION", transaction);
        // If MainActivity is already in the task, the activities above it are cleared before it
        // receives the extras.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
