/*
 * Decodes an eleven-element encoded sequence describing a token's app, user, device and service,
 * and keeps the user and service values for the getters.
 */
package app.velneren.request;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.process.UtilPlainText;

public class AuthTokenInfo extends MessageBase {
    private String userName = null;
    private String userId = null;

    private String serviceName = null;
    private String serviceId = null;

    /**
     * Returns 0 on success, 1 on decode failure, and 2 unless exactly eleven elements are present.
     * Fields are assigned only after both checks pass.
     */
    public int parse(byte[] buff){
        int code = 0;
        UtilPlainText tmp = new UtilPlainText();
        code = tmp.fromASN1Object(new ByteArray(buff));
        if(code != 0){
            appendError(String.format("AuthTokenInfo parsing error. fromASN1Object error=%d", code));
            return 1;
        }

        if(tmp.count() != 11){
            appendError(String.format("AuthTokenInfo parsing error. count error(def.11)=%d", tmp.count()));
            return 2;
        }

        // Elements are read by position. Only index 3 (user name), 4 (user ID), 7 (service name)
        // and 10 (service ID) go into fields; the rest stay local. Text uses the platform default
        // charset.
        String appName = new String(tmp.getBytes(0));
        String packageName = new String(tmp.getBytes(1));
        String appUUID = new String(tmp.getBytes(2));
        userName = new String(tmp.getBytes(3));
        userId = new String(tmp.getBytes(4));
        String deviceUUID = new String(tmp.getBytes(5));
        String userType = new String(tmp.getBytes(6));
        serviceName = new String(tmp.getBytes(7));
        byte[] auth_level_byte = tmp.getBytes(8);
        String tokenTime = new String(tmp.getBytes(9));
        serviceId = new String(tmp.getBytes(10));

        return 0;
    }

    public String getUserName(){
        return  userName;
    }

    public String getUserId(){
        return userId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getServiceName() {
        return serviceName;
    }
}
