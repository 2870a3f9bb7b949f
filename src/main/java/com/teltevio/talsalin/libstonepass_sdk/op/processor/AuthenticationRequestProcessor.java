/*
 * Builds and signs the UAFV1TLV authentication assertion for one stored AuthRecord. processRequest
 * first checks the requested key IDs against the record's key ID, then raises and saves the
 * record's counter. Next it assembles the signed-data TLV from the AAID, the assertion info, a
 * random nonce and the hashes, signs it with the record's private key, and wraps the data and
 * signature in the assertion TLV. The tag constants, SIGN_ALG, tlv, sha256 and sign come from the
 * static import of RegAssertionBuilder.
 */
package com.teltevio.talsalin.libstonepass_sdk.op.processor;

import android.content.Context;
import android.util.Base64;

import com.teltevio.talsalin.libstonepass_sdk.PublicKeyCodec;
import com.teltevio.talsalin.libstonepass_sdk.crypto.KeyUtil;
import com.teltevio.talsalin.libstonepass_sdk.db.AuthDatabase;
import com.teltevio.talsalin.libstonepass_sdk.db.AuthRecord;
import com.teltevio.talsalin.libstonepass_sdk.msg.obj.AuthenticateIn;
import com.teltevio.talsalin.libstonepass_sdk.msg.obj.AuthenticateOut;
import com.teltevio.talsalin.libstonepass_sdk.uaf.UafManager;
import com.teltevio.talsalin.libstonepass_sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

import static com.teltevio.talsalin.libstonepass_sdk.op.processor.RegAssertionBuilder.*;

/**
 * The UAFV1TLV authentication assertion for one registered record: signed data (AAID, assertion info, nonce, final
 * challenge hash, transaction hash, key ID, counter) signed with the record's key. Refuses a request whose key IDs do
 * not name the record's key; the counter goes up by one with each signature.
 */
public class AuthenticationRequestProcessor {
    private final Context context;

    public AuthenticationRequestProcessor(Context context, Cipher cipher) {
        // The context is kept so that AuthDatabase can be opened when the raised counter is saved.
        this.context = context;
    }

    public AuthenticateOut processRequest(AuthRecord record, String pin, AuthenticateIn authIn, String protocol) {
        try {
            String keyId = UafManager.getInstance().genKeyId(pin, record.salt);
            // An empty keyIDs array accepts any key. Otherwise the key ID derived from the PIN and
            // the record's salt must appear in the list, or the request is refused.
            if (authIn.keyIDs.length > 0 && !Arrays.asList(authIn.keyIDs).contains(keyId)) {
                throw new IllegalStateException("unknown key");
            }
            // The counter is raised and written back before signing, so it still moves if a later
            // step fails. The caller's record object is changed in place.
            record.counter++;
            AuthDatabase authDatabase = AuthDatabase.getInstance(context);
            authDatabase.insertRecord(authDatabase.getReadableDatabase(), record);

            byte[] nonce = new byte[8];
            new SecureRandom().nextBytes(nonce);
            // When a transaction is given, its Base64url text is decoded and hashed with SHA-256;
            // without one, the hash TLV is empty.
            byte[] transactionHash = authIn.transaction == null ? new byte[0] : MessageDigest.getInstance("SHA-256")
                    .digest(Base64.decode(authIn.transaction, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP));
            ByteArrayOutputStream info = new ByteArrayOutputStream();
            info.write(Utils.encodeInt(1));
            // The mode byte is 1 without a transaction and 2 with one. write(int) stores only the
            // low byte of its argument.
            info.write(authIn.transaction == null ? 1 : 2);
            info.write(Utils.encodeInt(SIGN_ALG));
            byte[] signedData = tlv(TAG_SIGNED_DATA,
                    tlv(TAG_AAID, record.aaid.getBytes(StandardCharsets.US_ASCII)),
                    tlv(TAG_ASSERTION_INFO, info.toByteArray()),
                    tlv(TAG_AUTHENTICATOR_NONCE, nonce),
                    tlv(TAG_FINAL_CHALLENGE_HASH, sha256(authIn.finalChallenge)),
                    tlv(TAG_TRANSACTION_CONTENT_HASH, transactionHash),
                    tlv(TAG_KEYID, Base64.decode(keyId, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP)),
                    tlv(TAG_COUNTERS, Utils.encodeInt(record.counter, 4)));
            // The signing key is looked up by the user name followed by the AAID without its first
            // five characters. For example, user "u1" with AAID "0042#0201" gives "u10201".
            byte[] signature = sign(KeyUtil.getPrivateKey2(record.username + record.aaid.substring(5)), signedData);

            AuthenticateOut out = new AuthenticateOut();
            out.assertion = PublicKeyCodec.encode(tlv(TAG_AUTH_ASSERTION, signedData, tlv(TAG_SIGNATURE, signature)));
            // The assertion scheme is simply the protocol argument as given.
            out.assertionScheme = protocol;
            return out;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
