/*
 * Builds and checks the messages of an exchange keyed by an RSA public key carried inside a Base64
 * ticket. makeDeviceIdMsg and makeTokenMsg both decode and parse that ticket, store its app key in
 * velnerenPublicKey and leave an encoded request in message; makeTokenMsg also generates a 20-byte
 * client nonce and RSA-encrypts it. verifyDeviceId and verifyToken rebuild an RSA key from
 * velnerenPublicKey, so one of the make methods must have run on the same object first. Each make
 * and verify method returns 0 on success or a numeric code on failure, after recording text
 * through the inherited appendError.
 */
package app.velneren.request;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.common.util.Initializer;
import com.normerio.hsjpki.common.util.RandomUtil;
import com.normerio.hsjpki.crypto.GeneralCryptoException;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.provider.rsa.RSAPublicKey;
import com.normerio.hsjpki.toolkit.HSJUtil;

import app.velneren.crypto.ServiceCrypto;

import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class VelnerenRequest extends MessageBase
{
    /**
     * Prefix for every console line this class prints.
     */
    String logPrefix = "\t\tVELNEREN : RequestProcess ";
    
    /**
     * Constructor values. clientCode and clientKey become the service request's ID and user name,
     * and clientCode also heads the token message. ownerId and ownerKey fill the device info's
     * package name and signature.
     */
    private String clientCode = "";
    private String clientKey = "";
    private String ownerId = "";
    private String ownerKey = "";

    /**
     * Encoded output of the last successful make call; a failing call leaves the earlier value in
     * place, because message is assigned only at the very end.
     */
    private byte[] message = null;

    /**
     * Set by makeTokenMsg: the raw 20-byte nonce and its RSA encryption, both exposed through
     * getters.
     */
    private byte[] clientNonce = null;
    private byte[] encClientNonce = null;

    /**
     * Raw key bytes taken from the parsed ticket, and the RSAPublicKey rebuilt from them by
     * makeTokenMsg and by each verify method.
     */
    private byte[] velnerenPublicKey = null;
    private PublicKey2 rsaKey = null;

    public VelnerenRequest(String clientCode, String clientKey, String ownerId, String ownerKey)
    {
        this.clientCode = clientCode;
        this.clientKey = clientKey;

        this.ownerId = ownerId;
        this.ownerKey = ownerKey;

        // Runs the library initializer on every construction, before any request method touches
        // hsjpki classes.
        Initializer.initialize();
    }

    /**
     * Computes a 20-byte SHA-1 digest of the bytes and returns it Base64-encoded by HSJUtil;
     * makeTokenMsg uses it for the ticket hash and the device ID hash.
     */
    private String sha1Base64(byte[] bin) throws NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("SHA1");

        md.update(bin);

        return HSJUtil.encodeB64(md.digest());
    }

    public byte[] getClientNonce()
    {
        return clientNonce;
    }

    /**
     * Local time in the JVM default time zone as 14 digits, from year down to seconds;
     * makeDeviceIdMsg puts it in the OS version field.
     */
    public String currentTimestamp()
    {
        Calendar cal = Calendar.getInstance();

        SimpleDateFormat dataFormat = new SimpleDateFormat("yyyyMMddHHmmss");

        String timestamp = dataFormat.format(cal.getTime());

        return timestamp;
    }

    public byte[] getEncClientNonce()
    {
        return encClientNonce;
    }

    public byte[] getMessage()
    {
        return message;
    }

    public byte[] getVelnerenPublicKey()
    {
        return velnerenPublicKey;
    }

    /**
     * Returns 65 when the ticket is not valid Base64, and 66 when it does not parse or lacks app
     * info or an app key. Returns 0 after storing the key and encoding the request into message.
     */
    public int makeDeviceIdMsg(String strB64UserPassTicket)
    {
        byte[] binUserPassTicket = null;

        try
        {
            binUserPassTicket = HSJUtil.decodeB64(strB64UserPassTicket);
        }
        catch( Exception e )
        {
            e.printStackTrace();
            System.out.println(logPrefix + "HSJUtil.decodeB64 : " + e.toString());

            appendError( String.format("Error in makeDeviceIDMsg : %s", "Base64 Decoding Error"));
            return 65;
        }

        ByteArray applicationIDArr = new ByteArray(binUserPassTicket);
        
        ApplicationIdMessage applicationID = new ApplicationIdMessage();

        // A nonzero result from parseArray means the decoded bytes are not a valid
        // ApplicationIdMessage; the bytes are printed for the log before returning 66.
        if( applicationID.parseArray(applicationIDArr) != 0 )
        {
            System.out.println(logPrefix + "applicationID.fromASN1Object : " + applicationIDArr.bin2str().toString());
            appendError( String.format("Error in makeDeviceIDMsg : %s", "ApplicationID Parsing Error"));

            return 66;
        }

        ApplicationInfo2 applicationInfo = new ApplicationInfo2();

        applicationInfo =  applicationID.getAppInfo();

        if( applicationInfo == null )
        {
            System.out.println(logPrefix + "applicationID.getApplicationInfo is null");
            appendError( String.format("Error in makeDeviceIDMsg : %s", "ApplicationInfo Parsing Error"));

            return 66;
        }

        // Assigned before the null check, so a ticket without a key overwrites any key stored by
        // an earlier call with null.
        velnerenPublicKey = applicationInfo.getAppKey();

        if( velnerenPublicKey == null )
        {
            System.out.println(logPrefix + "applicationInfo.getVelnerenPublickey is null");
            appendError( String.format("Error in makeDeviceIDMsg : %s", "Get VelneRenPublicKey Error"));

            return 66;
        }
        else
        {
            // Each app info value is copied into the device info field set here: name into device
            // ID, version into model, path into serial number, and the app key again as the
            // challenge.
            ReqDeviceIdInfo deviceIdInfo = new ReqDeviceIdInfo();
            deviceIdInfo.setDeviceId(applicationInfo.getAppName());
            deviceIdInfo.setDeviceModel(applicationInfo.getAppVersion());
            deviceIdInfo.setOsVersion(currentTimestamp());
            deviceIdInfo.setSerialNumber(applicationInfo.getAppPath());
            deviceIdInfo.setChallenge(applicationInfo.getAppKey());

            deviceIdInfo.setPackageName(ownerId);
            deviceIdInfo.setSignature(ownerKey);

            ServiceRequest serviceRequest = new ServiceRequest();
            serviceRequest.setRequestId(clientCode);
            serviceRequest.setUserName(clientKey);
            // App version is used twice: as the device model above and as the auth code here.
            serviceRequest.setAuthCode(applicationInfo.getAppVersion());
            serviceRequest.setDeviceInfo(deviceIdInfo);

            // Only a fully built request reaches message; every failure above returns before this
            // assignment.
            message = serviceRequest.toAsn1();
        }

        return 0;
    }

    /**
     * Returns 65 if either string fails Base64 decoding or hashing, 66 on any parse failure, 52
     * for a bad nonce, 51 if the key cannot be set up, 67 if encryption fails, and 0 otherwise.
     */
    public int makeTokenMsg(String strB64UserPassTicket, String strB64DeviceID)
    {
        byte[] binUserPassTicket = null;
        byte[] binDeviceID = null;

        String applicationIDHash = "";
        String deviceIDHash = "";

        try
        {
            binUserPassTicket = HSJUtil.decodeB64(strB64UserPassTicket);
            binDeviceID = HSJUtil.decodeB64(strB64DeviceID);

            // Hashes are taken over the decoded bytes, not over the Base64 strings.
            applicationIDHash = sha1Base64(binUserPassTicket);
            deviceIDHash = sha1Base64(binDeviceID);
        }
        catch( Exception e )
        {
            e.printStackTrace();
            System.out.println(logPrefix + "HSJUtil.decodeB64 : " + e.toString());
            appendError( String.format("Error in makeTokenMsg : %s", "BASE64 Decode Error"));

            return 65;
        }

        ByteArray applicationIDArr = new ByteArray(binUserPassTicket);
        
        ApplicationIdMessage applicationID = new ApplicationIdMessage();

        // Same ticket parsing and key extraction as makeDeviceIdMsg, reported with makeTokenMsg
        // error text.
        if( applicationID.parseArray(applicationIDArr) != 0 )
        {
            System.out.println(logPrefix + "applicationID.fromASN1Object : " + applicationIDArr.bin2str().toString());
            appendError( String.format("Error in makeTokenMsg : %s", "ApplicationID Parsing Error"));

            return 66;
        }

        ApplicationInfo2 applicationInfo = new ApplicationInfo2();

        applicationInfo =  applicationID.getAppInfo();

        if( applicationInfo == null )
        {
            System.out.println(logPrefix + "applicationID.getApplicationInfo is null");
            appendError( String.format("Error in makeTokenMsg : %s", "ApplicationInfo Parsing Error"));

            return 66;
        }

        velnerenPublicKey = applicationInfo.getAppKey();

        if( velnerenPublicKey == null )
        {
            System.out.println(logPrefix + "applicationInfo.getVelnerenPublickey is null");
            appendError( String.format("Error in makeTokenMsg : %s", "Get VelneRenPublicKey Error"));

            return 66;
        }
        else
        {
            // Gen Client Nonce
            clientNonce = RandomUtil.nextBytes( 20 );

            
            System.out.println(logPrefix + "ClientNonce generated");

            // Rejects a null or wrong-length nonce before it is encrypted. clientNonce keeps the
            // bad value after this return.
            if(clientNonce == null || clientNonce.length != 20)
            {
                System.out.println(logPrefix + "ClientNonce is null");
                appendError( String.format("Error in makeTokenMsg : %s", "Gen ClientNonce Error"));

                return 52;
            }

            // Encrypt Client Nonce
            try
            {
                // Checks only that the JCA offers RSA; the factory is not kept, and the key itself
                // comes from the hsjpki RSAPublicKey below.
                KeyFactory.getInstance("RSA");
            }
            catch( NoSuchAlgorithmException e )
            {
                e.printStackTrace();
                System.out.println(logPrefix + "KeyFactory.getInstance : " + e.toString());

                appendError( String.format("Error in verifyDeviceID : %s", "Set VelneRenPublicKey Error"));

                return 51;
            }

            try
            {
                // Builds the public key from the raw ticket bytes; any exception here ends in code
                // 51.
                rsaKey = new RSAPublicKey(velnerenPublicKey);
            }
            catch( Exception e )
            {
                e.printStackTrace();
                System.out.println(logPrefix + "RSAPublicKey : " + e.toString());

                appendError( String.format("Error in verifyDeviceID : %s", "Set VelneRenPublicKey Error"));

                return 51;
            }
            
            try
            {
                // The cast relies on rsaKey having just been built as an RSAPublicKey.
                encClientNonce = ServiceCrypto.encryptByPublicKey((RSAPublicKey)rsaKey, clientNonce);
            }
            catch( GeneralCryptoException e )
            {
                e.printStackTrace();
                System.out.println(logPrefix + "ServiceCrypto.encryptByPublicKey : " + e.toString());

                appendError( String.format("Error in makeTokenMsg : %s", "Encrypt ClientNonce Error"));

                return 67;
            }
            catch( Exception e )
            {
                e.printStackTrace();
                System.out.println(logPrefix + "ServiceCrypto.encryptByPublicKey : " + e.toString());

                appendError( String.format("Error in makeTokenMsg : %s", "Encrypt ClientNonce Error"));

                return 67;
            }
            
            // A null result is treated like a thrown error, with the same code 67.
            if(encClientNonce == null)
            {
                System.out.println(logPrefix + "EncClientNonce is null");

                appendError( String.format("Error in makeTokenMsg : %s", "Encrypt ClientNonce Error"));

                return 67;
            }

            // Check that the device ID parses

            DeviceIdMessage deviceIDMessage = new DeviceIdMessage();

            // The device ID is parsed only to reject malformed input; none of its content enters
            // the token, only its hash computed earlier.
            if( deviceIDMessage.parse(binDeviceID) != 0 )
            {
                System.out.println(logPrefix + "deviceID.fromASN1Object : " + new ByteArray(binDeviceID).bin2str().toString());
                appendError( String.format("Error in makeTokenMsg : %s", "DeviceID Parsing Error"));
                return 66;
            }

            // Values go in the order TokenMessage.encode appends them; the two hashes are already
            // Base64 text.
            TokenMessage tokenMessage = new TokenMessage();
            tokenMessage.setClientCode(clientCode);
            tokenMessage.setEncClientNonce(encClientNonce);
            tokenMessage.setApplicationIdHash(applicationIDHash);
            tokenMessage.setDeviceIdHash(deviceIDHash);

            message = tokenMessage.encode();
        }

        return 0;
    }

    /**
     * Checks a device ID's signature with the key stored by an earlier make call. Returns 51 if
     * the key cannot be built, 66 if the bytes do not parse, 63 if verification fails, and 0
     * otherwise.
     */
    public int verifyDeviceId(byte[] deviceID)
    {
        DeviceIdMessage issuedDeviceID = new DeviceIdMessage();

        try
        {
            KeyFactory.getInstance("RSA");
        }
        catch( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
            System.out.println(logPrefix + "KeyFactory.getInstance : " + e.toString());

            appendError( String.format("Error in verifyDeviceID : %s", "Set VelneRenPublicKey Error"));

            return 51;
        }

        try
        {
            // Rebuilt on each call from velnerenPublicKey, so a make method must have set that
            // field on this object beforehand.
            rsaKey = new RSAPublicKey(velnerenPublicKey);
        }
        catch( Exception e )
        {
            e.printStackTrace();
            System.out.println(logPrefix + "RSAPublicKey : " + e.toString());

            appendError( String.format("Error in verifyDeviceID : %s", "Set VelneRenPublicKey Error"));

            return 51;
        }

        // Parsing must succeed before verify is called on the parsed message.
        if( issuedDeviceID.parse(deviceID) != 0 )
        {
            appendError( String.format("Error in verifyDeviceID : %s", "DeviceID Parsing Error"));
            return 66;
        }

        if( !issuedDeviceID.verify(rsaKey) )
        {
            appendError( String.format("Error in verifyDeviceID : %s", "DeviceID Verify Error"));
            return 63;
        }

        return 0;
    }

    /**
     * Same key setup as verifyDeviceId, then the token's signature is checked with that key.
     */
    public int verifyToken(byte[] authToken)
    {
        AuthToken issuedAuthToken = new AuthToken();

        try
        {
            KeyFactory.getInstance("RSA");
        }

        catch( NoSuchAlgorithmException e )
        {
            e.printStackTrace();
            System.out.println(logPrefix + "KeyFactory.getInstance : " + e.toString());

            appendError( String.format("Error in verifyToken : %s", "Set VelneRenPublicKey Error"));

            return 51;
        }

        try
        {
            rsaKey = new RSAPublicKey(velnerenPublicKey);
        }
        catch( Exception e )
        {
            e.printStackTrace();
            System.out.println(logPrefix + "RSAPublicKey : " + e.toString());

            appendError( String.format("Error in verifyToken : %s", "Set VelneRenPublicKey Error"));

            return 51;
        }

        issuedAuthToken.parse(authToken);

        // The verify result decides the outcome; any failed check gives code 68.
        if( !issuedAuthToken.verify(rsaKey) )
        {
            appendError( String.format("Error in verifyToken : %s", "AuthToken Verify Error"));
            return 68;
        }

        return 0;
    }
}
