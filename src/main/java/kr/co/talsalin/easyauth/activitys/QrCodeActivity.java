/*
 * Opens the zxing scanner as soon as the screen is created. When a scan returns, it loads the
 * scanned address into this screen's web view if it begins with the service's portal prefix, with
 * the stored user id appended. Camera permission is requested on Android 6 and later within the
 * same onCreate call that starts the scan. The web view exposes WebViewInterface to page scripts
 * under the name "app".
 */
package kr.co.talsalin.easyauth.activitys;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import kr.co.talsalin.easyauth.R;
import kr.co.talsalin.easyauth.member.EasyAuthMemberVO;
import kr.co.talsalin.easyauth.policy.PolicyDbHelper;
import kr.co.talsalin.easyauth.util.WebViewInterface;

public class QrCodeActivity extends AppCompatActivity {

    private static final String LOG_TAG = QrCodeActivity.class.getSimpleName();
    private final Context context = this;
    private int sdkVersion = Build.VERSION.SDK_INT;
    /**
     * Static, and assigned in onCreate before the scan is started, so onActivityResult can load
     * into it.
     */
    public static WebView webView;
    private IntentIntegrator scanIntegrator;

    private boolean hasCameraPermission() {
        if(ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        //retrieve scan result
        System.out.println("[onActivityResult]");
        // Returns null for results that did not come from the scanner, and those are passed to the
        // superclass.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        System.out.println("[onActivityResult] result >>> " + result);

        if (result != null) {
            Log.i(LOG_TAG, "result ::: " + result);
            Log.i(LOG_TAG, "requestCode ::: " + requestCode);
            Log.i(LOG_TAG, "resultCode ::: " + resultCode);
            Log.i(LOG_TAG, "data ::: " + data);

            // A cancelled scan or an address outside the prefix loads nothing and leaves the web
            // view as it is.
            if (resultCode == RESULT_OK) {
                //getting the scanned code
                String qrCode = result.getContents();
                // only the service's own pages get the user id and the app bridge
                if (qrCode != null && qrCode.startsWith("https://signportal.example/")) {
                    PolicyDbHelper db = new PolicyDbHelper(context, "EasyAuth.db", null, 2);
                    EasyAuthMemberVO policy = db.loadPolicy();
                    // The user id comes from the stored policy and falls back to "temp" when it is
                    // null.
                    String userId = (policy.getUserId() != null) ? policy.getUserId() : "temp";

                    // Uses "&" when a query already exists, e.g. ".../sign?tx=1" becomes
                    // ".../sign?tx=1&userId=u1&insider=Y".
                    if (qrCode.contains("?")) {
                        qrCode += "&userId=" + userId + "&insider=Y";
                    } else {
                        qrCode += "?userId=" + userId + "&insider=Y";
                    }

                    webView.loadUrl(qrCode);
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        System.out.println("[onCreate]");
        Log.i(LOG_TAG, "[onCreate]");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_code);

        webView = (WebView) findViewById(R.id.webViewQr);

        if(sdkVersion >= Build.VERSION_CODES.M && !hasCameraPermission()) {
            // The request code 100 only tags this permission request.
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA}, 100);
        }

        //instantiate scan integrator
        scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setOrientationLocked(false);
        scanIntegrator.setPrompt(getResources().getString(R.string.qr_scan));
        //start scan
        scanIntegrator.initiateScan();

        webView.addJavascriptInterface(new WebViewInterface(this, this), "app");
        webView.getSettings().setJavaScriptEnabled(true);

        System.out.println("[onCreate] scan started");
        Log.i(LOG_TAG, "[onCreate] scan started");
    }
}
