/*
 * Builds a request from an ID, user name, auth code and device info, and encodes them as a
 * four-element sequence.
 */
package app.velneren.request;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.process.UtilPlainText;

public class ServiceRequest extends MessageBase {
    private ReqDeviceIdInfo deviceInfo = null;
    private String requestId = null;
    private String userName = null;
    private String authCode = null;

    public void setRequestId(String id){
        requestId = id;
    }

    public void setUserName(String name){
        userName = name;
    }

    public void setAuthCode(String code){
        authCode = code;
    }

    public void setDeviceInfo(ReqDeviceIdInfo info){
        deviceInfo = info;
    }

    /**
     * All four setters must be called first, since each field is dereferenced. The device info is
     * nested as its own encoded sequence after the three text values.
     */
    public byte[] toAsn1(){
        UtilPlainText tmp = new UtilPlainText();
        tmp.add(requestId.getBytes());
        tmp.add(userName.getBytes());
        tmp.add(authCode.getBytes());
        tmp.add(deviceInfo.toAsn1());

        ByteArray encBuffer = tmp.toASN1Object();
        return encBuffer.getBuffer();
    }
}
