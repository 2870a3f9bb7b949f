/*
 * Exercises the pattern screens: PatternRegActivity for registration, and PatternAuthActivity for
 * sign-in and removal, each picked by the intent's Operation extra. Two error paths are covered as
 * well. Input is drawn by dispatching touch events across a 3x3 grid laid over the pattern view,
 * and screens run on the main looper until they finish. Outcomes are read from result codes, from
 * the notice dialog text and from the sealed pattern kept in preferences under the user's hashed
 * key.
 */
package kr.co.talsalin.easyauth.activitys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.util.KeyStoreCipher;
import kr.co.talsalin.easyauth.util.UserInfoHelper;
import kr.co.talsalin.easyauth.util.Utils2;
import stubs.keystore.AndroidKeyStoreProvider;
import stubs.server.BackendServer;
import stubs.server.FidoServer;

/** Pattern registration, sign-in and removal as the page and integrated authentication start them. */
@RunWith(RobolectricTestRunner.class)
public class PatternActivityTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Draws through the given cells (row * 3 + column) of the screen's 3x3 pattern view. */
    private static void draw(Activity screen, int... cells) {
        View view = screen.findViewById(R.id.pattern_view);
        // Each cell is a third of the view's width and height, and the touch lands at the cell's
        // centre. For cell 5, the column is 5 % 3 = 2 and the row is 5 / 3 = 1, so x is 2.5w and y
        // is 1.5h.
        float w = view.getWidth() / 3f, h = view.getHeight() / 3f;
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < cells.length; i++) {
            // The first cell is a press, the last a release and any cell between them a move, with
            // one millisecond per step. With a single cell the press branch wins, so no release is
            // sent.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : i == cells.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i, action, (cells[i] % 3 + 0.5f) * w, (cells[i] / 3 + 0.5f) * h, 0));
        }
    }

    private static void settle(Activity screen) throws Exception {
        // Up to 500 rounds of 100 ms of looper time with a 10 ms real sleep, stopping once the
        // screen finishes.
        for (int i = 0; i < 500 && !screen.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /**
     * The auth type list holds only type 2, the key under which the pattern is stored.
     */
    private Intent intent(Class<?> screen, String operation, BackendServer.User user) {
        return new Intent(context, screen).putExtra("Operation", operation).putExtra("callback", "fn_callbackAuthAdd")
                .putExtra("POLICY", user.policy.toString()).putExtra("USER_AUTH_TYPE_LIST", "[{\"AUTH_TYPE_CD\":\"2\",\"USE_YN\":\"Y\"}]");
    }

    @Test
    public void registerTwiceAlikeThenSignInThenRemove() throws Exception {
        AndroidKeyStoreProvider.install();
        FidoServer.start("/fido");
        BackendServer.User user = BackendServer.get().addUser("K2", "S1", "u2", "01000000000");
        MainActivity.webView = new WebView(context);
        String userKey = Utils2.sha256Hex("K2_S1_u2");

        Activity screen = Robolectric.buildActivity(PatternRegActivity.class, intent(PatternRegActivity.class, "Reg", user)).setup().get();
        // After three cells the description still shows the in-progress text and Next is disabled.
        // Five cells are then drawn, Next is pressed and the same five are drawn again before
        // Save.
        draw(screen, 0, 1, 2);
        assertEquals(context.getString(R.string.auth_pattern_progress_description),
                ((TextView) screen.findViewById(R.id.auth_description)).getText().toString());
        assertFalse(screen.findViewById(R.id.btnNext).isEnabled());
        draw(screen, 0, 1, 2, 5, 8);
        screen.findViewById(R.id.btnNext).performClick();
        draw(screen, 0, 1, 2, 5, 8);
        screen.findViewById(R.id.btnSave).performClick();
        settle(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String stored = Utils2.getPrefValue(context, userKey, "2");
        // The stored value decrypts with the PATTERN key for this user to a string five characters
        // long, as many as the cells drawn.
        String drawn = new KeyStoreCipher(context).decrypt(Utils2.keystoreKey("PATTERN", userKey), stored);
        assertEquals(5, drawn.length());

        // Sign-in with the same five cells and a transaction to sign.
        screen = Robolectric.buildActivity(PatternAuthActivity.class, intent(PatternAuthActivity.class, "Auth", user)
                .putExtra("TRANSACTION", "SIGN 2")).setup().get();
        draw(screen, 0, 1, 2, 5, 8);
        settle(screen);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // Removal reuses PatternAuthActivity with Operation Dereg. Afterwards type 2's stored
        // value reads as empty.
        screen = Robolectric.buildActivity(PatternAuthActivity.class, intent(PatternAuthActivity.class, "Dereg", user)).setup().get();
        draw(screen, 0, 1, 2, 5, 8);
        settle(screen);
        assertTrue(screen.isFinishing());
        assertEquals("", Utils2.getPrefValue(context, userKey, "2"));
    }

    @Test
    public void errorShownWithoutTheProgressSpinner() throws Exception {
        AndroidKeyStoreProvider.install();
        FidoServer.start("/fido");
        BackendServer.User user = BackendServer.get().addUser("K2", "S1", "u4", "01000000004");
        // The stored pattern is plain text rather than a value KeyStoreCipher produced, so
        // checking the drawn pattern against it ends in error TAUTH2002.
        Utils2.savePref(context, Utils2.sha256Hex("K2_S1_u4"), "2", "not sealed here");

        Activity screen = Robolectric.buildActivity(PatternAuthActivity.class, intent(PatternAuthActivity.class, "Auth", user)).setup().get();
        draw(screen, 0, 1, 2, 5);
        // Half a second of looper time lets the check run and the dialog appear.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.auth_pattern_auth_error, "TAUTH2002"), ((TextView) shown.findViewById(R.id.noti_contents)).getText().toString());
        // No progress dialog may still be showing beside the error notice.
        for (Dialog d : ShadowDialog.getShownDialogs()) assertFalse(d instanceof ProgressDialog && d.isShowing());
    }

    @Test
    public void lockedOutPatternKeepsItsLockOutMessage() throws Exception {
        AndroidKeyStoreProvider.install();
        FidoServer.start("/fido");
        BackendServer.User user = BackendServer.get().addUser("K2", "S1", "u5", "01000000005");
        String userKey = Utils2.sha256Hex("K2_S1_u5");
        // A pattern is on record, and five errors are counted for type 2 under the user's key
        // before the screen opens.
        Utils2.savePref(context, userKey, "2", "a pattern registered before");
        for (int i = 0; i < 5; i++) new UserInfoHelper().increaseUserErrorCount(context, "2", userKey);

        // PatternRegActivity opened with Operation Auth shows the lock-out message without any
        // pattern being drawn.
        Robolectric.buildActivity(PatternRegActivity.class, intent(PatternRegActivity.class, "Auth", user)).setup();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.auth_pattern_error), ((TextView) shown.findViewById(R.id.noti_contents)).getText().toString());
    }
}
