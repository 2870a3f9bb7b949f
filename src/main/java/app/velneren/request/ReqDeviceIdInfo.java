/*
 * Holds seven device values, including a challenge and a package name. parse fills them from an
 * encoded sequence, and the setters can set them directly. toAsn1 encodes them back in the same
 * element order, so its output can be read again by parse.
 */
package app.velneren.request;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.process.UtilPlainText;

public class ReqDeviceIdInfo extends MessageBase{
    private String deviceId = null;
    private String deviceModel = null;
    private String osVersion = null;
    private String serialNumber = null;
    private byte[] challenge = null;
    private String packageName = null;

    private String signature = null;

    /**
     * Returns 0 on success, 1 on decode failure, and 2 unless exactly seven elements are present.
     * No field changes on failure.
     */
    public int parse(byte[] buff){
        int code = 0;
        UtilPlainText tmp = new UtilPlainText();
        code = tmp.fromASN1Object(new ByteArray(buff));
        if(code != 0){
            appendError(String.format("ReqDeviceIDInfo parsing error. fromASN1Object error=%d", code));
            return 1;
        }

        if(tmp.count() != 7){
            appendError(String.format("ReqDeviceIDInfo parsing error. count error(def.7)=%d", tmp.count()));
            return 2;
        }

        // Order: 0 device ID, 1 model, 2 OS version, 3 serial number, 4 challenge kept as raw
        // bytes, 5 package name, 6 signature decoded as text with the platform default charset.
        deviceId = new String(tmp.getBytes(0));
        deviceModel = new String(tmp.getBytes(1));
        osVersion = new String(tmp.getBytes(2));
        serialNumber = new String(tmp.getBytes(3));
        challenge = tmp.getBytes(4);
        packageName = new String(tmp.getBytes(5));
        signature = new String(tmp.getBytes(6));

        return 0;
    }

    public String getDeviceModel(){
        return deviceModel;
    }

    public String getDeviceId(){
        return deviceId;
    }

    public void setChallenge(byte[] challenge) {
        this.challenge = challenge;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setDeviceModel(String model) {
        this.deviceModel = model;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    /**
     * Every field must be set first, because calling getBytes on a null String throws
     * NullPointerException. The challenge is added raw and the rest as default-charset bytes, in
     * the order parse expects.
     */
    public byte[] toAsn1(){
        UtilPlainText tmp = new UtilPlainText();
        tmp.add(deviceId.getBytes());
        tmp.add(deviceModel.getBytes());
        tmp.add(osVersion.getBytes());
        tmp.add(serialNumber.getBytes());
        tmp.add(challenge);
        tmp.add(packageName.getBytes());
        tmp.add(signature.getBytes());

        ByteArray encBuffer = tmp.toASN1Object();
        return encBuffer.getBuffer();
    }
}
