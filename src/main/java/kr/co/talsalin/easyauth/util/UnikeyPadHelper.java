/*
 * Shows and hides a secure keypad over an activity's content view. The constructor obtains the
 * keypad from SecureKeyPad.getInstance() and runs the license check, showKeyPad sizes the keypad
 * from the default display and starts it, and hideKeyPad stops it.
 */
package kr.co.talsalin.easyauth.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import app.keypad.KeyPadListener;
import app.keypad.LicenseCheck;
import app.keypad.SecureInputBuffer;
import app.keypad.SecureKeyPad;

public class UnikeyPadHelper {

    private static final String TAG = UnikeyPadHelper.class.getSimpleName();

    private Context context;
    private Activity activity;
    private SecureKeyPad keyPad;

    public UnikeyPadHelper(Context context, Activity activity){
        this.context = context;
        this.activity = activity;
        this.keyPad = SecureKeyPad.getInstance();

        Log.d(TAG, "Constraints.UNIKEY_PAD_LIC_CODE::: UNIKEY_PAD_LICENSE_CODE_PLACEHOLDER");
        LicenseCheck.checkLicense(context, "UNIKEY_PAD_LICENSE_CODE_PLACEHOLDER");
    }

    public void showKeyPad(){
        SecureInputBuffer.getInstance().setDebug(false);
        try{
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            //키패드 사이즈 계산
            int screenHeight = display.getHeight();
            // Half the display height goes to the keypad and the rest sets button size: for a 2000
            // by 1080 display, keyPadHeight is 1000, the remaining 1000 gives keyButtonHeight 170,
            // keyButtonWidth 360 and padding (1000 - 170) / 4 = 207.
            int keyPadHeight = (int) (screenHeight * 0.5);
            screenHeight = screenHeight - keyPadHeight;
            int keyButtonHeight = (int) (screenHeight * 0.17);
            int keyButtonWidth = display.getWidth() / 3;
            int padding = (screenHeight - keyButtonHeight) / 4;

            View view = activity.getWindow().getDecorView().findViewById(android.R.id.content);
            // The activity must implement KeyPadListener; if it does not, the cast fails and, like
            // any other setup error here, is only logged, so the keypad never starts.
            keyPad.initLicensed(activity, (KeyPadListener) activity, view, keyPadHeight, keyButtonHeight, keyButtonWidth, padding);
            keyPad.start();
        }catch (Exception e) {
            Log.e(TAG, "[UnikeyPadHelper onKeyPadShow] Exception " + e.getMessage());
        }
    }

    public void hideKeyPad() {
        if(keyPad != null) {
            keyPad.stop();
        }
    }
}
