/*
 * Decodes a two-element encoded sequence whose first element is itself parsed as an
 * ApplicationInfo2, recording failures in the inherited error log.
 */
package app.velneren.request;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.process.UtilPlainText;

public class ApplicationIdMessage extends MessageBase {
    private ApplicationInfo2 appInfo = null;
    private byte[] appId = null;

    /**
     * Returns 0 on success, 1 if the outer decode fails, 2 unless exactly two elements are
     * present, and 3 if the inner ApplicationInfo2 parse fails.
     */
    public int parseArray(ByteArray buffer){
        int code = 0;
        UtilPlainText tmp = new UtilPlainText();
        code = tmp.fromASN1Object(buffer);
        if(code != 0){
            appendError(String.format("ApplicationID parsing error. fromASN1Object error=%d", code));
            return 1;
        }

        if(tmp.count() != 2){
            appendError(String.format("ApplicationID parsing error. count error(def.2)=%d", tmp.count()));
            return 2;
        }

        appId = tmp.getBytes(0);
        // An existing ApplicationInfo2 is reused on a repeated parse, so its own error log keeps
        // earlier entries.
        if(appInfo == null)
            appInfo = new ApplicationInfo2();

        code = appInfo.parse(appId);
        if(code != 0){
            appendError(String.format("ApplicationID parsing error. applicationInfo.fromASN1Object error=%d", code));
            return 3;
        }

        tmp.getBytes(1);

        return 0;
    }

    public int parseBytes(byte[] buff) {
        ByteArray ba = new ByteArray(buff);
        return parseArray(ba);
    }

    public ApplicationInfo2 getAppInfo(){
        return  appInfo;
    }
}
