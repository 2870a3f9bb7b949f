/*
 * Runs AapService's verification once on a new thread and posts the outcome to the static listener
 * on the main thread. start captures whichever listener is set when it is called, so setListener
 * has to come first. The licence info becomes the token, and clientValue pulls one field out of
 * the device info. An Exception from any step is reported through its message, along with whatever
 * values were read before it.
 */
package kr.co.talsalin.easyauth.velneren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.aap.AapService;

/**
 * The app's glue to the app-integrity client: runs AapService's verification off the main thread and
 * hands its token and client value, or its error, to the listener on the main thread.
 */
public class VelneRenAuth {

    public interface VelneRenCallback {
        void onFinish(boolean success, String token, String clientValue, String errorMsg);
    }

    private static VelneRenCallback listener;

    public static void setListener(VelneRenCallback callback) {
        listener = callback;
    }

    public static void start(final Context context, final String userId, final String packageLicense) {
        // Taken on the calling thread, so a later setListener does not redirect a run that has
        // already started.
        final VelneRenCallback callback = listener;
        // Bound to the main looper, so onFinish runs on the UI thread whichever thread called
        // start.
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                final AapService service = new AapService();
                String token = null, clientValue = null, error = null;
                try {
                    service.start(context, userId, packageLicense, false);
                    token = service.getLicenseInfo();
                    clientValue = clientValue(service.getDeviceInfo());
                } catch (Exception e) {
                    error = e.getMessage();
                }
                // Success depends only on whether a message was captured, so token and clientValue
                // can still be null when success is true.
                final boolean success = error == null;
                final String t = token, c = clientValue, m = error;
                main.post(new Runnable() {
                    public void run() {
                        if (callback != null) callback.onFinish(success, t, c, m);
                    }
                });
            }
        }).start();
    }

    /** The CLIENT_VALUE part of AapService's "CLIENT_VALUE=..||APP_HASH=..||RESULT=.." device info. */
    static String clientValue(String deviceInfo) {
        if (deviceInfo == null) return null;
        // split takes a regex, so both pipes are escaped; for "CLIENT_VALUE=ab||RESULT=0" the
        // first part matches and "ab" is returned.
        for (String part : deviceInfo.split("\\|\\|")) {
            if (part.startsWith("CLIENT_VALUE=")) return part.substring("CLIENT_VALUE=".length());
        }
        return null;
    }
}
