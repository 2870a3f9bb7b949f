/*
 * Starts and drives a verification client on Android. The static init sets up the PKI provider,
 * copies flags into static fields of the client classes and starts the client, and setConfig
 * writes one shared static value. Each instance wraps one client: start checks its arguments and
 * runs verification. When server checking is on, start also schedules the optional callback a
 * minute later. One specific failure rewrites the device ID file and retries once.
 */
package app.aap;

import android.content.Context;
import android.util.Log;

import pki.crypto.PkiProvider;

import com.normerio.hsjpki.toolkit.HSJUtil;
import com.aldetor.velneren.android.client.AapClient;
import com.aldetor.velneren.android.client.ClientInitializer;

import java.util.Timer;
import java.util.TimerTask;

public class AapService {

    public interface Callback {
        void onFinished();
    }

    private AapClient client = new AapClient();
    private Callback callback = null;
    /**
     * Static, so it is shared by every instance and every pending CallbackTask; start sets it to
     * true whenever server checking is requested.
     */
    private static boolean callbackEnabled = true;

    public static void init(Context context, boolean isBannerEnabled, boolean reservedflagD){
        PkiProvider provider = PkiProvider.getInstance();
        try{
            // Called with an empty config path and debug off. Any exception is swallowed, so the
            // client below is started even when provider setup fails.
            provider.init("", false);
        }catch(Exception e){
            // a failed provider init does not stop the client start
        }

        // The banner flag goes into two static fields, and all flags are assigned before
        // AapClient.start is called.
        AapClient.ready = isBannerEnabled;
        ClientInitializer.reservedFlagC = isBannerEnabled;
        ClientInitializer.reservedFlagD = reservedflagD;
        AapClient.start(context);
    }

    public static void setConfig(String serverAddress) {
        AapClient.cachedApplicationId = serverAddress;
    }

    public String getDeviceInfo(){
        return client.buildResultString();
    }

    public String getLicenseInfo(){
        return client.getToken();
    }

    private static class CallbackTask extends TimerTask implements Runnable {
        private String tag = "CallbackTask";
        Callback listener = null;

        CallbackTask(Callback lis) {
            listener = lis;
        }

        @Override
        public void run() {
            Log.d(tag, "CallbackTask run()");
            // The shared flag is read when the timer fires, not when the task is scheduled.
            if (!callbackEnabled)
                return;

            if (listener != null)
                listener.onFinished();
        }
    }

    public AapService() {
    }

    public void start(Context context, String strUserID, String strPackageLic, boolean enableCheckServer) throws Exception {
        if (context == null)
            throw new Exception("context is null.");

        if (strUserID == null)
            throw new Exception("strUserID is null.");

        if (strPackageLic == null)
            throw new Exception("strPackageLic is null.");

        try {
            if (enableCheckServer) {
                callbackEnabled = true;
                client.enableVerifyServer();
            }

            client.runVerification(context, strUserID, strPackageLic);

            if (enableCheckServer) {
                // Timer(true) runs on a daemon thread. The task fires once, 60000 ms (60 s) after
                // scheduling, and only if a callback was set.
                if (this.callback != null)
                    new Timer(true).schedule(new CallbackTask(this.callback), 60000);
            }
        } catch (Exception e) {
            String msg = e.toString();
            // Matched on the toString text, which begins with the exception class name, so the
            // message appears at a position above 0. Any other failure falls through and is
            // rethrown wrapped.
            if (msg.indexOf("ServiceName is not equal") > 0) {
            	try{
	            	Log.d("AAPProcess", "ServiceName is not equal... new start.");
	            	// Overwrites the device ID file in the app's files directory with the bytes of
	            	// "err" before one retry. A successful retry returns without scheduling the
	            	// callback, and a second failure is logged and rethrown wrapped.
	            	String idFile = context.getFilesDir().getAbsolutePath()+"/" + "DeviceID.aap";
	            	HSJUtil.writeFile("err".getBytes(), idFile, false);
	            	client.runVerification(context, strUserID, strPackageLic);
	            	return;
            	} catch(Exception ex){
            		Log.d("AAPProcess", "ServiceName is not equal... new exception:" + ex.toString());
            		throw new Exception(ex);
            	}
            }
            
            // This is reached when the first verification failed and no retry was made.
            throw new Exception(e);
        }
    }

    public void setTestMode(boolean on) {
        client.setDebugEnabled(on);
    }
}
