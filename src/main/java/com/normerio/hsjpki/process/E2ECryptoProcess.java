/*
 * Decrypts and encrypts client messages with per-client SEED/CBC key sets. A message is a
 * '#'-separated list of CID:, KEY: and DATA: items. KEY carries a hex RSA-wrapped 32-byte blob
 * that the ServerKeyStore RSA cipher unwraps into a 16-byte key and a 16-byte IV, cached in
 * KeySetCache under the client id, and DATA is hex ciphertext decrypted with the cached set.
 * decryptData leaves clientId, keyBytes and ivBytes on the instance, and encryptData reuses them,
 * so encryptData encrypts only after a decryptData on the same instance has set them. setConfig
 * must configure the key store before any key exchange.
 */
package com.normerio.hsjpki.process;

import com.normerio.hsjpki.common.util.ByteArray;

import java.io.UnsupportedEncodingException;

public class E2ECryptoProcess {

    private String  logPrefix  = "E2EServerCryptoProcess ";
    private boolean isDebug    = false;

    public  String  pendingValue = null;

    /**
     * Reinitialised with key and IV before every use, so no cipher state carries over between
     * calls.
     */
    private BlockCipher cipher    = new BlockCipher("SEED", "CBC");

    /**
     * Set from a CID item; cleared when key exchange or key lookup fails. While it is empty,
     * encryptData returns its input unchanged.
     */
    private String  clientId  = "";
    private byte [] keyBytes  = null;
    private byte [] ivBytes   = null;
    /**
     * Reset to 0 at the start of each decryptData; set to 3 for null or too-short input, 4 for URL
     * coding failures and 1 for key or decryption failures.
     */
    private int     errorCode = 0;

    /**
     * Key set last found by decryptData; getCurrentKeyByte serialises it.
     */
    private UtilPlainText currentKeySet = null;

    private void logError(String msg){
        System.out.println(logPrefix + msg);
    }

    public static void setConfig(String path, String seed) throws Exception {
        ServerKeyStore.getInstance().configure(path, seed);
    }

    private void logDebug(String msg){
        if(isDebug){
            System.out.println(logPrefix + msg);
        }
    }

    /**
     * Hex-decodes the wrapped key, unwraps it with the key store's RSA cipher, requires exactly 32
     * bytes and splits them into key and IV. The set is cached under the current clientId, so a
     * CID item must come before KEY; otherwise it is stored under an empty id.
     */
    private boolean processKeyExchange(String strKey){

        logDebug("processKeyExchange: KEY=[" + strKey + "]");

        byte [] bWrappedKey = null;

        try{
            bWrappedKey = HexCodec.decode(strKey);
        }
        catch(Exception e){
            e.printStackTrace();
            logError("processKeyExchange:hex decoding error:"+e.toString());
            return false;
        }
        if(bWrappedKey == null || bWrappedKey.length < 1){
            logError("processKeyExchange:hex decoding error:binary size is zero(null)");
            return false;
        }

        byte [] bKeys = null;

        try{
            bKeys = ServerKeyStore.getInstance().getRsaCipher().doFinal(bWrappedKey);
        }
        catch(Exception e){
            e.printStackTrace();
            logError("processKeyExchange:rsaCipher.doFinal error:"+e.toString());
            return false;
        }
        if(bKeys == null){
            logError("processKeyExchange:rsaCipher.doFinal error:binary size is zero(null)");
            return false;
        }
        // For example, a 32-byte result gives bytes 0-15 as the key and bytes 16-31 as the IV; any
        // other length is rejected.
        if(bKeys.length != 32){
            logError("processKeyExchange:rsaCipher.doFinal error:binary size is not 32 bytes(" + bKeys.length + " bytes)");
            return false;
        }
        keyBytes = null;
        keyBytes = new byte[16];
        ivBytes  = null;
        ivBytes  = new byte[16];
        System.arraycopy(bKeys,  0, keyBytes, 0, 16);
        System.arraycopy(bKeys, 16,  ivBytes, 0, 16);

        storeKeySet(clientId, keyBytes, ivBytes);

        return true;
    }

    /**
     * Stores four items in fixed order (timestamp, key, IV, client id) and overwrites any earlier
     * set for cid. decryptData reads items 1 and 2, and setCurrentKeyByte reads items 1 to 3.
     */
    public UtilPlainText storeKeySet(String cid, byte[] key, byte[] iv){

        UtilPlainText plainText = new UtilPlainText();

        plainText.add(System.currentTimeMillis());
        plainText.add(key);
        plainText.add(iv);
        plainText.add(cid);

        KeySetCache.keySets.put(cid, plainText);

        return plainText;
    }

    /**
     * Only logs when serialisation yields no bytes; it neither throws nor reports a result.
     */
    public void verifyKeySet(UtilPlainText plainText){

        byte[] buffer = plainText.toASN1Object().getBuffer();
        if(buffer == null || buffer.length < 1){
            logError("Key startKeyDuplex error. data is null. ");
        }
    }

    public void putKeySet(String clientId, UtilPlainText plainText){
        KeySetCache.keySets.put(clientId, plainText);
    }

    /**
     * Returns the URL-encoded plaintext of the last successful DATA item, or null with errorCode
     * set. Input whose first item has an unknown prefix is returned unchanged.
     */
    public String decryptData(String strEncData, String strCharSet){

        errorCode = 0;

        if(strEncData == null){
            errorCode = 3;
            return null;
        }

        String strEncHex      = null;
        // Anything under 16 characters is rejected with code 3 before URL decoding.
        if(strEncData.length()  < 16){
            errorCode = 3;
            return null;
        }
        strEncHex = strEncData;

        logDebug("ENC DATA:URL Decoding start!");

        try {
            // URL decoding runs before the split, so an encoded separator such as "%23" becomes
            // '#' and divides items.
            strEncHex = java.net.URLDecoder.decode(strEncHex, strCharSet);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
            logDebug("URLDecoder.decode exception=[" + e.toString() + "]");
            errorCode = 4;
            return null;
        }

        // Stays null when the input holds no DATA item
        String strDecData = null;

        try{
            // For example, "CID:c1#KEY:ab#DATA:cd" yields three items handled in order, so the key
            // set from KEY is cached before DATA looks it up.
            String [] arrData = strEncHex.split("#");

            String strTmp = null;

            logDebug("decryptData: array count=[" + arrData.length + "]");

            for(int i=0; i<arrData.length; i++){

                logDebug("decryptData: array["+i+"]=["+arrData[i]+"]");

                if(arrData[i].startsWith("CID:") == true){
                    strTmp = arrData[i].substring(4);
                    logDebug("decryptData: parsing CID=["+strTmp+"]");
                    clientId = strTmp;
                }
                else if(arrData[i].startsWith("KEY:") == true){
                    strTmp = arrData[i].substring(4);
                    logDebug("decryptData: parsing KEY=["+strTmp+"]");
                    // A failed key exchange stops processing, so later items in the same message
                    // are ignored.
                    if(processKeyExchange(strTmp) == false){
                        clientId = "";
                        errorCode  = 1;
                        strDecData = null;
                        break;
                    }
                }
                else if(arrData[i].startsWith("DATA:") == true){
                    strTmp = arrData[i].substring(5);
                    logDebug("decryptData: parsing DATA=["+strTmp+"]");
                    // DATA failures use continue, so a later DATA item in the same message is
                    // still tried.
                    if(clientId == null || clientId.length() < 1){
                        logDebug("decryptData: parsing DATA error=[m_strCID is null]");
                        errorCode  = 1;
                        strDecData = null;
                        continue;
                    }

                    UtilPlainText plainText = findKeySet(clientId);

                    if(plainText == null){
                        logDebug("decryptData: parsing DATA error(Empty KEY) CID=[" + clientId + "]");
                        errorCode  = 1;
                        clientId = "";
                        strDecData = null;
                        continue;
                    }

                    currentKeySet = plainText;
                    logDebug("decryptData: find Key OK....");

                    byte[] bEncData = HexCodec.decode(strTmp);

                    keyBytes = plainText.getBytes(1);
                    ivBytes  = plainText.getBytes(2);

                    // Key and IV come from the cached set, not from the instance fields left by an
                    // earlier call.
                    cipher.init(2, keyBytes, ivBytes);

                    byte[] bDecData = cipher.doFinal(bEncData);

                    if(bDecData == null || bDecData.length < 1){
                        errorCode  = 1;
                        logDebug("decryptData: parsing DATA error(BlockCipher.doFinal return null");
                        strDecData = null;
                        continue;
                    }

                    // The plaintext is decoded with the caller's charset and then URL-encoded for
                    // the return value.
                    strDecData = new String(bDecData, strCharSet);

                    try {
                        strDecData = java.net.URLEncoder.encode(strDecData, strCharSet);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                        logDebug("URLDecoder.decode exception=[" + e.toString() + "]");
                        errorCode = 4;
                        return null;
                    }

                    logDebug("decryptData: parsing DATA OK (length="+strDecData.length()+")");

                } // DATA
                else {
                    // An item with no known prefix ends the loop and returns the original,
                    // undecoded input, discarding any DATA result decrypted earlier.
                    logDebug("decryptData: NO encdata=[" + strEncData + "]");
                    strDecData = strEncData;
                    break;
                }
            }
        }
        catch(Exception e){
            // Any other exception, for example from hex decoding or the cipher, yields code 1 and
            // null.
            e.printStackTrace();
            logError("decryptData exception:"+e.toString());
            errorCode  = 1;
            strDecData = null;
        }

        logDebug("decryptData:strEncHex002=[" + strEncData   + "]");
        logDebug("decryptData:strDecData=["   + strDecData   + "]");

        return strDecData;
    }

    /**
     * Encrypts with the client id, key and IV left by the last decryptData, first re-storing that
     * set so its cache timestamp is refreshed. The result is the hex ciphertext; null input gives
     * "", and no client id, empty input or an exception returns the input unchanged.
     */
    public String encryptData(String strPlainData, String strCharSet)
    {
        if(strPlainData == null){
            return "";
        }

        String strTmp = strPlainData;

        try{
            if(clientId != null && clientId.length() >= 1 && strPlainData.length() >= 1) {
                UtilPlainText plainText = storeKeySet(clientId, keyBytes, ivBytes);

                cipher.init(1, keyBytes, ivBytes);

                byte [] bEncData = cipher.doFinal(strPlainData.getBytes(strCharSet));

                strTmp = HexCodec.encode(bEncData);

                verifyKeySet(plainText);
            }
        }
        catch(Exception e){
            e.printStackTrace();
            logError("encryptData exception:"+e.toString());
            strTmp = strPlainData;
        }

        logDebug("encryptData:strPlain=["   + strPlainData   + "]");
        logDebug("encryptData:strEncData=["   + strTmp   + "]");

        return strTmp;
    }

    /**
     * Returns null when no set is cached for clientId or the cached set has fewer than
     * KeySetCache.minItemCount items.
     */
    public UtilPlainText findKeySet(String clientId){

        UtilPlainText keyInfo = (UtilPlainText)KeySetCache.keySets.get(clientId);
        if(keyInfo == null || keyInfo.count() < KeySetCache.minItemCount){
            logError("Key finding error. CID=["+clientId+"]");
            keyInfo = null;
        }

        return keyInfo;
    }

    public String getClientID(){
        return clientId;
    }

    public byte [] getCurrentKeyByte(){

        if(currentKeySet == null){
            System.out.println("getCurrentKeyByte error:m_curKeySet is null.");
            return null;
        }

        return currentKeySet.toASN1Object().getBuffer();
    }

    public int getErrorCode(){
        return errorCode;
    }

    /**
     * Rebuilds a key set from bytes such as those from getCurrentKeyByte and caches it under the
     * client id read from item 3 with the platform default charset. Only the cache changes, not
     * this instance's client id or keys; a count other than 4 or a parse error is printed and the
     * method returns normally.
     */
    public void setCurrentKeyByte(byte[] keySetInfo){

        if(keySetInfo == null){
            System.out.println("setCurrentKeyByte input is null.");
            return;
        }

        try{
            UtilPlainText plainText = new UtilPlainText();
            plainText.fromASN1Object(new ByteArray(keySetInfo));

            if(plainText.count() != 4){
                System.out.println("setCurrentKeyByte dup data count is not 4("+plainText.count()+")");
                return;
            }

            storeKeySet((new String(plainText.getBytes(3))), plainText.getBytes(1), plainText.getBytes(2));
        }
        catch(Exception ArrayAsn1Object){
            ArrayAsn1Object.printStackTrace();
        }
    }

    public void setIsDebug(boolean isDebug){
        this.isDebug = isDebug;
    }
}
