/*
 * Sets the static callback URL, user key and policy in AuthConstants and starts
 * AuthenticatedSuccessActivity. It then checks that, after a delay, the activity opens the
 * callback with the value of currentPolicy appended as ACCESS_TOKEN.
 */
package kr.co.talsalin.easyauth.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


import kr.co.talsalin.easyauth.util.AuthConstants;

/** After a sign-in the external caller's callback URL is opened with the access token, whatever the push token is. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatedSuccessActivityTest {

    @Test
    public void opensTheCallbackWithTheAccessToken() {
        AuthConstants.callbackUrl = "https://rp.example/done";
        AuthConstants.currentUserKey = "push-token";
        AuthConstants.currentPolicy = "tok1";
        AuthenticatedSuccessActivity activity = Robolectric.buildActivity(AuthenticatedSuccessActivity.class).setup().get();
        // Nothing is opened at once; the intent shows up only after the main looper runs for a
        // second, so the open is posted with a delay.
        assertNull(shadowOf(activity).getNextStartedActivity());

        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The token comes from currentPolicy, not currentUserKey, and is added as a query
        // parameter.
        assertEquals("https://rp.example/done?ACCESS_TOKEN=tok1", opened.getDataString());
    }
}
