/*
 * Static helpers for the UAF client. They check a facet ID against a list, encode integers as
 * little-endian bytes and pull the protocol message, channel binding or registration requests out
 * of JSON through UAFMessage. They also build the app's facet ID from its signing certificate,
 * write timestamped debug logs and make hex strings.
 */
package com.teltevio.talsalin.libstonepass_sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import com.teltevio.talsalin.libstonepass_sdk.msg.ChannelBinding;
import com.teltevio.talsalin.libstonepass_sdk.msg.RegistrationRequest;
import com.teltevio.talsalin.libstonepass_sdk.msg.client.UAFMessage;

import java.io.ByteArrayInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Date;

@Keep
public abstract class Utils {
    public static final String TAG = "Utils";
    /**
     * TYPE_NOT_CONNECTED is never assigned, so it keeps the default 0; the static block sets the
     * other two.
     */
    public static int TYPE_NOT_CONNECTED;
    public static int TYPE_MOBILE;
    public static int TYPE_WIFI;

    static {
        TYPE_MOBILE = 2;
        TYPE_WIFI = 1;
    }

    /**
     * Returns true only when facetId occurs in the list as a whole token, bounded by the string
     * ends or by a character that cannot be part of a facet ID. For the list
     * ["android:apk-key-hash:abcd","android:apk-key-hash:abc"] and facetId
     * android:apk-key-hash:abc, the first hit is rejected because d follows it, and the second is
     * accepted because a quote follows it.
     */
    public static boolean checkFacetId(String facetId, String facetIdList) {
        if (facetId == null || facetIdList == null || facetId.isEmpty() || facetIdList.isEmpty()) {
            return false;
        }
        int index = facetIdList.indexOf(facetId);
        while (index >= 0) {
            int end = index + facetId.length();
            boolean startBounded = index == 0 || !isFacetIdChar(facetIdList.charAt(index - 1));
            boolean endBounded = end == facetIdList.length() || !isFacetIdChar(facetIdList.charAt(end));
            if (startBounded && endBounded) {
                return true;
            }
            // Searching again from index + 1 rather than from end means overlapping occurrences
            // are also tried.
            index = facetIdList.indexOf(facetId, index + 1);
        }
        return false;
    }

    private static boolean isFacetIdChar(char c) {
        // Quotes, commas, brackets and whitespace are not in this set, so they act as token
        // separators.
        return Character.isLetterOrDigit(c) || ":/.-_+=%".indexOf(c) >= 0;
    }

    /**
     * Keeps only the low 16 bits, low byte first; for example 0x1234 gives {0x34, 0x12}, and 70000
     * (0x11170) gives {0x70, 0x11}.
     */
    public static byte[] encodeInt(int value) {
        byte[] bytes = new byte[]{(byte) (255 & value), (byte) ((65280 & value) >> 8)};
        return bytes;
    }

    /**
     * Writes length bytes, low byte first, so length must be at least 1; for example
     * encodeInt(258, 4) gives {0x02, 0x01, 0x00, 0x00}.
     */
    public static byte[] encodeInt(int value, int length) {
        byte[] bytes = new byte[length];
        bytes[0] = (byte) (255 & value);

        for (int i = 1; i < length; ++i) {
            bytes[i] = (byte) (255 & (value >> i * 8));
        }

        return bytes;
    }

    /**
     * Returns null for empty input or on any parse failure, which is logged.
     */
    public static String extract(String msg) {
        String output = null;
        try {
            if (TextUtils.isEmpty(msg)) {
                return null;
            }
            final UAFMessage vo = new UAFMessage();
            vo.loadFromJson(msg);
            output = vo.uafProtocolMessage;

        } catch (Exception e) {
            Log.d(TAG, "[extract][e] " + e.getMessage());
        }

        return output;
    }

    public static String getFacetId(Context context) {
        try {
            // Signature entry 0 is decoded as an X.509 certificate and re-encoded to DER before
            // hashing.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            byte[] signature = packageInfo.signatures[0].toByteArray();
            ByteArrayInputStream stream = new ByteArrayInputStream(signature);
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X509");
            X509Certificate certificate = (X509Certificate) certificateFactory.generateCertificate(stream);
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            byte[] hash = digest.digest(certificate.getEncoded());
            // Flags 3 (NO_PADDING, NO_WRAP) give an unpadded single-line Base64 SHA-1, matching
            // the form of an android:apk-key-hash facet ID.
            String encodedHash = Base64.encodeToString(hash, 3);
            return "android:apk-key-hash:" + encodedHash;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (CertificateException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns null for empty input or when UAFMessage cannot parse it.
     */
    public static ChannelBinding loadFromJsonChannelBinding(String msg) {
        try {
            if (TextUtils.isEmpty(msg)) {
                return null;
            } else {
                final UAFMessage vo = new UAFMessage();
                vo.loadFromJsonChannelBinding(msg);
                return vo.channelBinding;
            }
        } catch (Exception e) {
            Log.d(TAG, "[extract][e] " + e.getMessage());
            return null;
        }
    }

    /**
     * Returns null for empty input or on a parse failure.
     */
    public static RegistrationRequest[] loadFromJsonregistrationRequests(String msg) {
        try {
            if (TextUtils.isEmpty(msg)) {
                return null;
            }
            final UAFMessage vo = new UAFMessage();
            vo.loadFromJsonregistrationRequests(msg);
            return vo.registrationRequests;
        } catch (Exception e) {
            Log.d(TAG, "[extract][e] " + e.getMessage());
            return null;
        }
    }

    /**
     * Prefixes the message with a local timestamp to the millisecond; any exception is swallowed
     * so logging never fails the caller.
     */
    public static void printLog(String id, String msg) {
        try {
            long now = System.currentTimeMillis();
            Date date = new Date(now);
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String iDate = dateFormat.format(date);

            Log.d(id, "[" + iDate + "] " + msg);
        } catch (Exception e) {

        }
    }

    public static String stringToHex(String binaryDataStr) {

        String output = "";
        for (int i = 0; i < binaryDataStr.length(); i++) {
            output += String.format("%02X", (int) binaryDataStr.charAt(i));
        }

        return output;
    }
    public static String toHexString(byte[] block) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < block.length; i++) {
            // Adding 0x100 forces three hex digits, and dropping the leading 1 keeps a zero-padded
            // lowercase pair; for example byte 0x0A gives "10a", which becomes "0a".
            buf.append(Integer.toHexString((block[i] & 0xFF) + 0x100).substring(1));
        }
        return buf.toString();
    }
}
