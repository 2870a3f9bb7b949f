package com.normerio.hsjpki.toolkit;

import com.normerio.hsjpki.common.util.ByteArray;
import com.normerio.hsjpki.common.util.RandomUtil;
import com.normerio.hsjpki.pki.exception.ArrayUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Hex, Base64, random and file helpers of the library.
 */
public class HSJUtil {

    /** Lower-case hex text of the bytes. */
    public static String bin2str(byte[] data) {
        return new ByteArray(data).bin2str().toString();
    }

    /** The bytes of a hex text. */
    public static byte[] str2bin(String hex) {
        return new ByteArray(hex.getBytes()).str2bin().getBuffer();
    }

    public static byte[] getRandom(int length) {
        return RandomUtil.nextBytes(length);
    }

    /** Base64 text of {@code length} random bytes. */
    public static String getRandomB64(int length) {
        return encodeB64(getRandom(length));
    }

    public static String encodeB64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /** Decodes Base64 text; line breaks are allowed. Throws IllegalArgumentException otherwise. */
    public static byte[] decodeB64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }

    /** Whether the bytes are Base64 text (line breaks allowed). */
    public static boolean isBase64(byte[] data) {
        if (data == null || data.length == 0) {
            return false;
        }
        for (byte b : data) {
            boolean ok = (b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9')
                    || b == '+' || b == '/' || b == '=' || b == '\r' || b == '\n';
            if (!ok) {
                return false;
            }
        }
        return ArrayUtils.decode(data) != null;
    }

    public static byte[] readFile(String path) throws IOException {
        return Files.readAllBytes(Paths.get(path));
    }

    public static void writeFile(byte[] data, String path, boolean append) throws IOException {
        try (OutputStream out = new FileOutputStream(path, append)) {
            out.write(data);
        }
    }
}
