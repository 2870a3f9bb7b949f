/*
 * Walks the app from its launcher activity under Robolectric and prints a trace of what each
 * screen shows. The device is set up and the integrity, backend and FIDO servers are running
 * before the walk starts. For each screen it builds the activity from the intent, then polls the
 * main looper up to 100 times at 50 ms intervals, printing newly shown dialogs, new WebView URLs
 * and new toasts, until the activity starts another one. At most 8 screens are followed, and an
 * intent with no component is printed as leaving the app and ends the walk. main runs the single
 * test through JUnitCore and exits with 0 on success and 1 otherwise.
 */
package kr.co.talsalin.easyauth;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the launcher activity under Robolectric with the stand-in servers up, follows the activities
 * it starts, and prints what each screen shows. Run it through the README's start command (main below).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        // Each failure prints with its full stack trace.
        for (Failure f : result.getFailures()) System.out.println("start failed: " + f.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        stubs.device.Device.setUp(RuntimeEnvironment.getApplication());
        stubs.server.IntegrityServer.get();
        stubs.server.BackendServer.get();
        stubs.server.FidoServer.start("/fido");

        Intent next = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The cap of 8 screens stops activities that keep starting each other from looping
        // forever.
        for (int screen = 0; screen < 8 && next != null; screen++) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("screen: " + type.getSimpleName() + (next.getExtras() == null ? "" : " " + next.getExtras()));
            Activity activity = Robolectric.buildActivity(type, next).setup().get();
            // Cleared so the polling loop below runs until this screen starts a new activity.
            next = null;
            Dialog shown = null;
            String page = null, toast = null;
            for (int tick = 0; tick < 100 && next == null; tick++) {
                shadowOf(Looper.getMainLooper()).idle();
                Dialog dialog = ShadowDialog.getLatestDialog();
                // Only a dialog not printed before and still showing is printed, using its notice
                // text when it has one and its title otherwise.
                if (dialog != null && dialog != shown && dialog.isShowing()) {
                    shown = dialog;
                    TextView text = dialog.findViewById(R.id.noti_contents);
                    System.out.println("  dialog: " + (text != null ? text.getText() : shadowOf(dialog).getTitle()));
                }
                WebView web = activity.findViewById(R.id.webViewMain);
                String url = web == null ? null : shadowOf(web).getLastLoadedUrl();
                // page holds the last printed URL, so each URL prints once while it stays loaded.
                if (url != null && !url.equals(page)) System.out.println("  page loaded: " + (page = url));
                String t = ShadowToast.getTextOfLatestToast();
                if (t != null && !t.equals(toast)) System.out.println("  toast: " + (toast = t));
                next = shadowOf(activity).getNextStartedActivity();
                // An activity that finishes without starting another ends the wait, but only after
                // 20 ticks (about a second), so work it posts late still gets to run.
                if (next == null && activity.isFinishing() && tick > 20) break;
                Thread.sleep(50);
            }
            // An intent without a component points outside the app and cannot be built here.
            if (next != null && next.getComponent() == null) {
                System.out.println("  starts outside the app: " + next);
                next = null;
            }
        }
        System.out.println("start: done");
    }
}
