/*
 * Decodes a six-element encoded sequence into application name, version, path, key and license
 * values for the getters.
 */
package app.velneren.request;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.process.UtilPlainText;

public class ApplicationInfo2 extends MessageBase {
    private String appName = null;
    private String appVersion = null;
    private String appPath = null;
    private byte[] appKey = null;
    private String appLicense = null;

    /**
     * Returns 0 on success, 1 on decode failure, and 2 unless exactly six elements are present. On
     * failure no field changes, so values from an earlier parse remain.
     */
    public int parse(byte[] buff){
        int code = 0;
        UtilPlainText tmp = new UtilPlainText();
        code = tmp.fromASN1Object(new ByteArray(buff));
        if(code != 0){
            appendError(String.format("ApplicationInfo parsing error. fromASN1Object error=%d", code));
            return 1;
        }

        if(tmp.count() != 6){
            appendError(String.format("ApplicationInfo parsing error. count error(def.6)=%d", tmp.count()));
            return 2;
        }

        // Elements are read by position: 0 name, 1 version, 2 version code, 3 path, 4 key, 5
        // license. Text uses the platform default charset, and the key stays raw bytes.
        appName = new String(tmp.getBytes(0));
        appVersion = new String(tmp.getBytes(1));
        String versionCode = new String(tmp.getBytes(2));
        appPath = new String(tmp.getBytes(3));
        appKey = tmp.getBytes(4);
        appLicense = new String(tmp.getBytes(5));

        return 0;
    }

    public byte[] getAppKey(){
        return appKey;
    }

    public String getAppPath(){
        return appPath;
    }

    public String getAppLicense(){
        return appLicense;
    }

    public String getAppVersion(){
        return appVersion;
    }

    public String getAppName() {return appName;}
}
