/*
 * Wraps one request and its response in a hybrid-encrypted exchange. init creates a 20-byte nonce
 * and a 32-byte session key block and loads the server's RSA public key. makeRequest encrypts the
 * nonce and payload with the session key, and encrypts the key block with the public key.
 * parseResponse decrypts the reply with the same key and checks that it echoes the nonce. init
 * must succeed before the other two are called, since they use what it stores.
 */
package app.velneren.request;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.common.util.RandomSource;
import com.normerio.hsjpki.common.util.RandomUtil;
import com.normerio.hsjpki.crypto.PublicKey2;
import com.normerio.hsjpki.crypto.provider.rsa.RSAPublicKey;
import com.normerio.hsjpki.process.UtilPlainText;

import app.velneren.crypto.ServiceCrypto;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SecureSession extends MessageBase{

    private byte[] nonce = null;
    private byte[] sessionKey = null;
    private PublicKey2 publicKey = null;
    /**
     * Sent as text as the first element of every request, before the encrypted key block and data.
     */
    private String cipherName = "SEED-CBC-128";

    private byte[] requestData = null;
    private byte[] responseData = null;
    /**
     * Stays -1 until parseResponse sets it, either from the decrypted response code or from a
     * nonzero outer decode result.
     */
    private int errorCode = -1;

    /**
     * Obtains the RandomSource singleton before RandomUtil is used in init.
     */
    public SecureSession() {
        RandomSource.getInstance();
    }

    public byte[] getRequestData() {
        return this.requestData;
    }

    public int getErrorCode() {
        return this.errorCode;
    }
    public byte[] getResponseData() {
        return this.responseData;
    }

    /**
     * Return codes: 52 for nonce, 54 for key and 55 for IV generation failure, all logged. 51
     * means the RSA KeyFactory is missing or pubKey cannot be loaded, and those two only print a
     * stack trace.
     */
    public int init(byte[] pubKey){
        nonce = RandomUtil.nextBytes(20);
        if(nonce == null || nonce.length != 20){
            appendError("Error in init : Gen Nonce Error");
            return 52;
        }

        byte[] aesKey = RandomUtil.nextBytes(16);
        if(aesKey == null || aesKey.length != 16){
            appendError("Error in init : Gen Key Error");
            return 54;
        }

        byte[] aesIv = RandomUtil.nextBytes(16);
        if(aesIv == null || aesIv.length != 16){
            appendError("Error in init : Gen IV Error");
            return 55;
        }

        // 세션키와 IV 복사
        sessionKey = new byte[32];
        // Key bytes fill offsets 0-15 and IV bytes fill 16-31, so one 32-byte block carries both
        // to the encryption helpers and, RSA-encrypted, into the request.
        System.arraycopy(aesKey, 0, sessionKey, 0, 16);
        System.arraycopy(aesIv, 0, sessionKey, 16, 16);

        // RSA 지원 여부 확인
        try{
            // Only checks that the platform offers RSA; the factory is not kept.
            KeyFactory.getInstance("RSA");
        }catch(NoSuchAlgorithmException e){
            e.printStackTrace();
            return 51;
        }

        // RSA 공개키로 변환
        try{
            publicKey = new RSAPublicKey(pubKey);
        }catch(Exception ex){
            ex.printStackTrace();
            return 51;
        }

        return 0;
    }

    /**
     * Return codes: 53 for inner encoding, 56 for key encryption, 57 for data encryption and 58
     * for outer encoding. requestData is cleared first, so getRequestData returns null after any
     * failure.
     */
    public int makeRequest(byte[] plain){
        requestData = null;

        UtilPlainText tmp = new UtilPlainText();

        // 1. Nonce + Data를 SEQ로 래핑
        byte[] plain_seq = null;
        try{
            tmp.add(nonce);
            tmp.add(plain);
            ByteArray plain_seq_ba = tmp.toASN1Object();
            plain_seq = plain_seq_ba.getBuffer();
        }catch(Exception ex){
            appendError("Error in makeRequestData : " + ex.toString());
            return 53;
        }

        // 2. RSA 공개키로 세션키 암호화
        byte[] aesKeyEnvelop = null;
        try{
            // The whole 32-byte block, IV included, is encrypted with the public key.
            aesKeyEnvelop = ServiceCrypto.encryptByPublicKey(publicKey, sessionKey);
        }catch(Exception ex){
            appendError("Error in makeRequestData : " + ex.toString());
            return 56;
        }

        // 3. 세션키로 위1. 데이터 암호화
        byte[] aesEncData = null;
        try{
            aesEncData = ServiceCrypto.aesEncrypt(sessionKey, 0, plain_seq);
        }catch (Exception ex){
            appendError("Error in makeRequestData : %s" + ex.toString());
            return 57;
        }

        // 4. cipherName + key + 위3. 결과를 SEQ로 래핑
        try{
            // The same encoder is reused, so it is cleared before the outer sequence of cipher
            // name, encrypted key block and encrypted data is built.
            tmp.clear();
            tmp.add(cipherName);
            tmp.add(aesKeyEnvelop);
            tmp.add(aesEncData);
            ByteArray requestData_ba = tmp.toASN1Object();
            requestData = requestData_ba.getBuffer();
        }catch(Exception ex){
            appendError(String.format("Error in MakeRequestData : %s", ex.toString()));
            return 58;
        }

        // 5. end
        return 0;
    }

    /**
     * Return 0 alone does not mean success, so also read getErrorCode. An outer decode that
     * reports a nonzero code returns 0, storing that code in errorCode and the raw input in
     * responseData. Other return codes: 59 for outer decode or count, 60 for decryption, 61 for
     * inner decode or count, and 62 for nonce mismatch.
     */
    public int parseResponse(byte[] data){
        responseData = null;
        UtilPlainText tmp = new UtilPlainText();

        // 1. SEQ 파싱하여 결과코드, 파라미터 넣기
        ByteArray data_ba = new ByteArray(data);
        int code = 0;
        try{
            code = tmp.fromASN1Object(data_ba);
        }catch(Exception ex){
            appendError(String.format("Error in parseResponseData : %s", ex.toString()));
            return 59;
        }

        // 2. 1. 결과가 0이아니면 종료
        if(code != 0){
            errorCode = code;
            responseData = data_ba.getBuffer();
            return 0;
        }

        // 3. 1. 결과의 count 가 1이 아니면 종료
        if(tmp.count() != 1){
            appendError(String.format("Error in parseResponseData : %s", "count("+tmp.count()+")"));
            return 59;
        }

        // 4. 1. 결과를 세션키로 복호화
        ByteArray encResp = tmp.get(0);
        byte[] decData = null;
        try{
            decData = ServiceCrypto.aesDecrypt(sessionKey, 0, encResp.getBuffer());
        }catch(Exception ex){
            appendError(String.format("Error in parseResponseData : %s", ex.toString()));
            return 60;
        }

        // 5. 4.결과를 SEQ 파싱하여 클라이언트랜텀, 결과코드, 파라미터 넣기
        ByteArray decData_ba = new ByteArray(decData);
        try{
            tmp.clear();
            code = tmp.fromASN1Object(decData_ba);
        }catch(Exception ex){
            appendError(String.format("Error in parseResponseData : %s", "Parse Response Message"));
            return 61;
        }

        if(code != 0){
            appendError(String.format("Error in parseResponseData : %s", "Parse Response Message"));
            return 61;
        }

        // 6. 5. 결과의 count가 3개 또는 2개가 아니면 종료
        if(tmp.count() != 3 && tmp.count() != 2){
            appendError(String.format("Error in parseResponseData : %s", "count("+tmp.count()+")"));
            return 61;
        }

        ByteArray clntNonce_ba = tmp.get(0);
        ByteArray rspCode_ba = tmp.get(1);
        // With only two inner elements there is no data part, so responseData keeps this
        // placeholder. For example, a reply of nonce and code 0 yields errorCode 0 with the
        // placeholder buffer.
        ByteArray rspData_ba = new ByteArray("".getBytes());;
        if(tmp.count() == 3){
            rspData_ba = tmp.get(2);
        }


        // 8. 클라이언트랜덤 일치여부 확인
        if(!Arrays.equals(clntNonce_ba.getBuffer(), nonce)){
            appendError(String.format("Error in parseResponseData : %s", "Not Equal ClientNonce"));
            return 62;
        }

        // These are set only after the nonce matched. The code element is parsed as decimal text
        // taken from its toString.
        errorCode = Integer.parseInt(rspCode_ba.toString());
        responseData = rspData_ba.getBuffer();

        return 0;
    }
}
