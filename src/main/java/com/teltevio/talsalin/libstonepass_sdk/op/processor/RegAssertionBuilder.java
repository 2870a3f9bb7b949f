/*
 * Builds a UAF registration assertion as nested TLVs. getAssertions assembles the key registration
 * data from the executor's AAID, the hashed final challenge, the key ID and the key pair's public
 * key. It signs those bytes with the same pair's private key through sign, wraps both in the outer
 * assertion TLV, and hands the result to PublicKeyCodec.encode for the returned string. Every
 * level goes through tlv, so each block carries its own tag and byte length.
 */
package com.teltevio.talsalin.libstonepass_sdk.op.processor;

import com.teltevio.talsalin.libstonepass_sdk.PublicKeyCodec;
import com.teltevio.talsalin.libstonepass_sdk.crypto.KeyUtil;
import com.teltevio.talsalin.libstonepass_sdk.uaf.AsyncExecutor;
import com.teltevio.talsalin.libstonepass_sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;

/**
 * The UAFV1TLV registration assertion: the key registration data (AAID, assertion info, final challenge hash, key
 * ID, counters, raw P-256 public key) signed by the new key itself (basic surrogate attestation).
 */
public class RegAssertionBuilder {
    static final int TAG_REG_ASSERTION = 0x3E01, TAG_AUTH_ASSERTION = 0x3E02, TAG_KRD = 0x3E03, TAG_SIGNED_DATA = 0x3E04,
            TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08, TAG_SIGNATURE = 0x2E06, TAG_KEYID = 0x2E09,
            TAG_FINAL_CHALLENGE_HASH = 0x2E0A, TAG_AAID = 0x2E0B, TAG_PUB_KEY = 0x2E0C, TAG_COUNTERS = 0x2E0D,
            TAG_ASSERTION_INFO = 0x2E0E, TAG_AUTHENTICATOR_NONCE = 0x2E0F, TAG_TRANSACTION_CONTENT_HASH = 0x2E10;
    /** UAF_ALG_SIGN_SECP256R1_ECDSA_SHA256_DER and UAF_ALG_KEY_ECC_X962_RAW */
    static final int SIGN_ALG = 0x0002, KEY_ALG = 0x0100;

    private final KeyPair keyPair;
    private final AsyncExecutor executor;

    public RegAssertionBuilder(KeyPair keyPair, AsyncExecutor executor) {
        this.keyPair = keyPair;
        this.executor = executor;
    }

    /**
     * The assertion info follows the UAF layout: authenticator version 1, then the single byte 1
     * written by write(int), then the signature and key algorithm codes.
     */
    public String getAssertions(String finalChallenge, byte[] keyId, String username) throws Exception {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write(Utils.encodeInt(1));
        info.write(1);
        info.write(Utils.encodeInt(SIGN_ALG));
        info.write(Utils.encodeInt(KEY_ALG));
        byte[] publicKey = KeyUtil.encodeEcCoordinates((ECPublicKey) keyPair.getPublic());
        // The counters are two 4-byte zeros, so TAG_COUNTERS gets length 8. The public key is
        // 0x04, marking an uncompressed X9.62 point, followed by KeyUtil's coordinates.
        byte[] krd = tlv(TAG_KRD,
                tlv(TAG_AAID, executor.getAaid().getBytes(StandardCharsets.US_ASCII)),
                tlv(TAG_ASSERTION_INFO, info.toByteArray()),
                tlv(TAG_FINAL_CHALLENGE_HASH, sha256(finalChallenge)),
                tlv(TAG_KEYID, keyId),
                tlv(TAG_COUNTERS, Utils.encodeInt(0, 4), Utils.encodeInt(0, 4)),
                tlv(TAG_PUB_KEY, new byte[]{0x04}, publicKey));
        // The signature covers krd including its own tag and length header, and SHA256withECDSA
        // yields the DER form that SIGN_ALG names.
        byte[] attestation = tlv(TAG_ATTESTATION_BASIC_SURROGATE, tlv(TAG_SIGNATURE, sign(keyPair.getPrivate(), krd)));
        return PublicKeyCodec.encode(tlv(TAG_REG_ASSERTION, krd, attestation));
    }

    static byte[] sha256(String text) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
    }

    static byte[] sign(PrivateKey key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withECDSA");
        signature.initSign(key);
        signature.update(data);
        return signature.sign();
    }

    /** One TLV: 16-bit little-endian tag and length, then the values one after another. */
    static byte[] tlv(int tag, byte[]... values) throws Exception {
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] v : values) {
            value.write(v);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Utils.encodeInt(tag));
        // The length is the sum of all values passed in: for TAG_COUNTERS it is 4 + 4 = 8, written
        // before the concatenated bytes.
        out.write(Utils.encodeInt(value.size()));
        value.writeTo(out);
        return out.toByteArray();
    }
}
