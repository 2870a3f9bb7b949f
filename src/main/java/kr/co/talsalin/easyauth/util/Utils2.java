/*
 * Static helpers shared by the auth code. The preference helpers open a private SharedPreferences
 * file named by userKey and store every value as a string, which keeps each user's data apart, and
 * keystoreKey builds the matching keystore alias. Other helpers set and read cookies for one fixed
 * URL, hash the app's signing certificate, find the launcher activity, hex-encode SHA-256 digests,
 * test for blank text and read the screen state.
 */
package kr.co.talsalin.easyauth.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.PowerManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class Utils2 {
    private static final String TAG = Utils2.class.getSimpleName();

    /**
     * 저장정보 삭제
     *
     * @param context (Context)
     * @param key     (String)
     */
    public static void removePref(Context context, String userKey, String key) {
        SharedPreferences pref = context.getSharedPreferences(userKey, Context.MODE_PRIVATE);

        // Only a non-empty value is removed; a key holding "" is left as it is.
        if (!pref.getString(key, "").isEmpty()) {
            SharedPreferences.Editor editor = pref.edit();
            editor.remove(key);
            editor.commit();
        }
    }

    public static void setCookie2(String cookie){
        CookieManager cookieManager = CookieManager.getInstance();
        // setCookie2 and getCookies both use this one URL, so only cookies for it are stored and
        // read.
        cookieManager.setCookie("https://auth.example/app", cookie);
    }

    public static String getCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie("https://auth.example/app");
        if(cookies != null) {
            // Spaces are stripped, so "a=1; b=2" becomes "a=1;b=2"; the log records only whether
            // cookies are present, not their content.
            cookies = cookies.replaceAll(" ", "");
        }

        Log.d(TAG, "[getCookies] " + (cookies != null ? "present" : "null"));

        return cookies;
    }

    /**
     * 서명키 추출
     *
     * @param info (PackageInfo)
     * @return String
     */
    public static String getApkKeyHash(PackageInfo info) {
        // Uses only the first signing certificate: it is parsed as X.509, digested with SHA-1 and
        // Base64-encoded without padding or line breaks, giving 27 characters after the
        // "android:apk-key-hash:" prefix. Certificate, algorithm or stream errors give null.
        CertificateFactory cf = null;
        try {
            ByteArrayInputStream bais = null;
            Certificate c = null;
            try {
                bais = new ByteArrayInputStream(info.signatures[0].toByteArray());
                cf = CertificateFactory.getInstance("x509");
                c = cf.generateCertificate(bais);
                MessageDigest md2 = MessageDigest.getInstance("SHA1");
                String szSignature2 = Base64.encodeToString(md2.digest(c.getEncoded()), Base64.NO_PADDING | Base64.NO_WRAP);
                String appkey = ("android" + ":apk-key-hash:" + szSignature2);
                bais.close();

                return appkey;
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } finally {
                if(bais != null) bais.close();
            }
        } catch (IOException e) {}

        return null;
    }

    public static String keystoreKey(String prefKey, String userKey){
        // For example, keystoreKey("KEYPAD_IV", "u1") gives "KEYSTORE_KEYPAD_IV_u1";
        // UserInfoHelper also passes auth type codes as prefKey.
        return "KEYSTORE_" + prefKey + "_" + userKey;
    }

    public static String getLauncherActivityName(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        String launcherName = null;
        PackageManager pm = context.getApplicationContext().getPackageManager();
        // Returns the first launcher activity whose package matches this app's package, or null if
        // none does.
        for(ResolveInfo app : pm.queryIntentActivities(intent, 0)) {
            if(app.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                launcherName = app.activityInfo.name;
                break;
            }
        }
        return launcherName;
    }

    /**
     * 저장된 설정값을 가져옴.
     *
     * @param context (Context)
     * @param key (String)
     * @return String
     */
    public static String getPrefValue(Context context, String userKey, String key) {
        SharedPreferences pref = context.getSharedPreferences(userKey, Context.MODE_PRIVATE);
        // An absent key reads as "" rather than null, which is why callers test isEmpty.
        return pref.getString(key, "");
    }

    public static String sha256Hex(String s) {
        String SHA = "";
        try{
            MessageDigest sh = MessageDigest.getInstance("SHA-256");
            // getBytes encodes with the platform default charset.
            sh.update(s.getBytes());
            byte byteData[] = sh.digest();
            StringBuffer sb = new StringBuffer();
            for(int i = 0; i < byteData.length; i++){
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // leaving two zero-padded digits per byte: 0x0a becomes "10a" and then "0a". The
                // result has 64 characters, or is "" if the algorithm is missing.
                sb.append(Integer.toString((byteData[i]&0xff) + 0x100, 16).substring(1));
            }
            SHA = sb.toString();
        }catch(NoSuchAlgorithmException e){
            Log.e(TAG, "[Utils getSHA256] NoSuchAlgorithmException " + e.getMessage());
            SHA = "";
        }
        return SHA;
    }

    public static boolean isBlank(String var) {
        // True for null, "", "null" in any case, or text made only of spaces; other whitespace is
        // not stripped, so a lone tab gives false.
        return (var == null || var.isEmpty() || "null".equalsIgnoreCase(var) || var.replaceAll(" ", "").length() == 0);
    }

    public static boolean isScreenOn2(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    public static void savePref(Context context, String userKey, String key, String value) {
        SharedPreferences pref = context.getSharedPreferences(userKey, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        // commit writes the change synchronously before returning.
        editor.commit();
    }
}
