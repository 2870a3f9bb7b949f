/*
 * Drives MyFirebaseMessagingService through Robolectric with raw FCM intents and checks what the
 * service does with a data message and with a new token. The receive helper builds, creates and
 * starts a fresh service for each message. The first test sends twice, switching the overlay
 * permission between the sends, and reads both the started activity and the posted notification
 * from the same application shadow. Both tests check static fields of AuthConstants, which keep
 * their values beyond a single service run.
 */
package kr.co.talsalin.easyauth.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

import kr.co.talsalin.easyauth.activitys.SplashActivity;
import kr.co.talsalin.easyauth.util.AuthConstants;

/** A push message as it reaches the app: the app opened at once, or a notification that opens it. */
@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void receive(Intent message) {
        // startCommand(0, 1) passes no flags and start id 1, and the intent given to buildService
        // is the one the service receives.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
    }

    private static Intent sign(String token) {
        // The service is expected to copy the ACTION, ACCESS_TOKEN and TRANSACTION extras
        // unchanged onto the SplashActivity intent.
        return new Intent(FirebaseMessagingService.ACTION_MESSAGE).putExtra("from", "sender").putExtra("title", "EasyAuth")
                .putExtra("body", "sign 1000 KRW").putExtra("ACTION", "SIGN").putExtra("ACCESS_TOKEN", token)
                .putExtra("TRANSACTION", "T-1");
    }

    @Test
    public void aMessageOpensTheAppWhereItMayDrawOverOthersElseItIsNotified() {
        ShadowSettings.setCanDrawOverlays(true);
        receive(sign("tok-1"));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("tok-1", open.getStringExtra("ACCESS_TOKEN"));
        assertEquals("SIGN", open.getStringExtra("ACTION"));
        assertEquals("T-1", open.getStringExtra("TRANSACTION"));
        // After the first message, the test expects failCount to be 2 and currentPolicy to hold
        // the access token.
        assertEquals(2, AuthConstants.failCount);
        assertEquals("tok-1", AuthConstants.currentPolicy);

        ShadowSettings.setCanDrawOverlays(false);
        receive(sign("tok-2"));
        // Without the overlay permission no activity starts, and the message becomes a
        // notification carrying the same title and body.
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("EasyAuth", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("sign 1000 KRW", n.extras.getString(Notification.EXTRA_TEXT));
        // The notification's tap intent still opens SplashActivity, this time with the second
        // token.
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals("tok-2", tapped.getStringExtra("ACCESS_TOKEN"));
    }

    @Test
    public void aNewTokenBecomesThePushToken() {
        // A new-token intent carries the token in its token extra, and the test expects that value
        // to land in AuthConstants.currentUserKey.
        receive(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "push-9"));
        assertEquals("push-9", AuthConstants.currentUserKey);
    }
}
