/*
 * Checks that QrCodeActivity opens a scanned address in its WebView only when it belongs to the
 * service's site, adding userId and insider=Y to the query. scan builds the activity and answers
 * the scanner it started with the given text. It then reads back the last URL loaded.
 */
package kr.co.talsalin.easyauth.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import kr.co.talsalin.easyauth.policy.PolicyDbHelper;
import kr.co.talsalin.easyauth.util.Utils2;

/** A scanned address of the service's site is opened with the signed-in user (or "temp") appended. */
@RunWith(RobolectricTestRunner.class)
public class QrCodeActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String scan(String text) {
        ShadowActivity screen = shadowOf(Robolectric.buildActivity(QrCodeActivity.class).setup().get());
        Intent scanner = screen.getNextStartedActivityForResult().intent;
        // The scanner's result intent carries the scanned text in SCAN_RESULT.
        screen.receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        // Read from QrCodeActivity's static WebView; null when nothing was loaded.
        return shadowOf(QrCodeActivity.webView).getLastLoadedUrl();
    }

    @Test
    public void scannedUrlOpenedWithTheUser() throws Exception {
        // With no stored policy, the user id appended is temp.
        assertEquals("https://signportal.example/app/qr?userId=temp&insider=Y", scan("https://signportal.example/app/qr"));

        new PolicyDbHelper(context, "EasyAuth.db", null, 2).insertPolicy(Utils2.sha256Hex("K1_S1_u1"),
                new JSONObject().put("OID_KEY", "K1").put("SID", "S1").put("USER_ID", "u1").toString());
        // Once a policy for u1 is stored, its USER_ID is appended after the existing query id=7.
        assertEquals("https://signportal.example/app/qr?id=7&userId=u1&insider=Y", scan("https://signportal.example/app/qr?id=7"));
        // a code that points elsewhere opens nothing
        assertNull(scan("https://signportal.example.other.example/qr"));
    }
}
