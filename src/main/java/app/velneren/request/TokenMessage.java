/*
 * Builds the token request body. The setters collect the client code, the encrypted client nonce
 * and two hash strings, and encode packs them into a UtilPlainText and returns its ASN.1 encoding.
 */
package app.velneren.request;

import com.normerio.hsjpki.process.UtilPlainText;

public class TokenMessage extends MessageBase
{
    private String clientCode = null;
    private byte[] encClientNonce = null;

    private String applicationIdHash = null;
    private String deviceIdHash = null;

    public void setApplicationIdHash(String applicationIdHash)
    {
        this.applicationIdHash = applicationIdHash;
    }

    public void setDeviceIdHash(String deviceIdHash)
    {
        this.deviceIdHash = deviceIdHash;
    }

    public void setClientCode(String clientCode)
    {
        this.clientCode = clientCode;
    }

    public void setEncClientNonce(byte[] encClientNonce)
    {
        this.encClientNonce = encClientNonce;
    }

    public byte[] encode()
    {
        UtilPlainText tokenMsg = new UtilPlainText();

        // Fields are appended in this fixed order, so reordering the add calls changes the encoded
        // layout.
        tokenMsg.add(clientCode);
        tokenMsg.add(encClientNonce);

        // A null hash is replaced by an empty string, and the field itself keeps that value;
        // clientCode and encClientNonce get no such default.
        if( applicationIdHash == null )
            applicationIdHash = "";
        tokenMsg.add(applicationIdHash);

        if( deviceIdHash == null )
            deviceIdHash = "";
        tokenMsg.add(deviceIdHash);

        return tokenMsg.toASN1Object().getBuffer();
    }
}
