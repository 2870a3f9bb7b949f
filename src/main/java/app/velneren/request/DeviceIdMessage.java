/*
 * Decodes a signed device ID message made of an encoded ReqDeviceIdInfo and its signature. The
 * info part is parsed into a ReqDeviceIdInfo, and its raw bytes are kept so verify can check the
 * signature through ServiceCrypto.
 */
package app.velneren.request;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.process.UtilPlainText;

import app.velneren.crypto.ServiceCrypto;

public class DeviceIdMessage extends MessageBase {
    private byte[] infoBytes = null;
    private ReqDeviceIdInfo deviceIdInfo = null;
    private byte[] signature = null;

    /**
     * Returns 0 on success, 1 on decode failure, 2 unless exactly two elements are present, and 3
     * if the ReqDeviceIdInfo parse fails.
     */
    public int parse(byte[] buff) {
        int code = 0;
        UtilPlainText tmp = new UtilPlainText();
        code = tmp.fromASN1Object(new ByteArray(buff));
        if(code != 0){
            appendError(String.format("DeviceID parsing error. fromASN1Object error=%d", code));
            return 1;
        }

        if(tmp.count() != 2){
            appendError(String.format("DeviceID parsing error. count error(def.2)=%d", tmp.count()));
            return 2;
        }

        // Kept as received, since the signature is checked over these exact bytes rather than over
        // a re-encoding.
        infoBytes = tmp.getBytes(0);
        if(deviceIdInfo == null)
            deviceIdInfo = new ReqDeviceIdInfo();
        code = deviceIdInfo.parse(infoBytes);
        if(code != 0){
            appendError(String.format("DeviceID parsing error. reqDeviceIDInfo.fromASN1Object error=%d", code));
            return 3;
        }

        signature = tmp.getBytes(1);

        return 0;
    }

    public ReqDeviceIdInfo getDeviceIdInfo(){
        return deviceIdInfo;
    }

    /**
     * 공개키로 서명 검증.
     * @param serverKey 검증에 쓸 공개키
     * @return true : 검증 성공, false : 검증 실패
     */
    public boolean verify(PublicKey2 serverKey) {
        // Unless both info and signature bytes are stored, false is returned without calling the
        // verifier. An exception from the verifier is logged and also gives false.
        if(infoBytes == null)
            return false;

        if(signature == null)
            return false;

        try{
            return ServiceCrypto.verifySignature(serverKey, infoBytes, signature);
        }catch(Exception ex){
            appendError(String.format("DeviceID verify error:%s", ex.toString()));
        }

        return false;
    }
}
