/*
 * Static helpers with no shared state: getApkPath runs the package manager tool and hands its
 * output to the native layer, verifyAppHash matches a digest of a path string against a server
 * value, and readFileBytes loads a file into memory.
 */
package com.aldetor.velneren.android.client;

import android.util.Log;

import com.normerio.hsjpki.toolkit.HSJUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppUtils {
	/**
	 * Returns the first output line of pm path, or an empty string on exception; if no line is
	 * printed, setClientRes still receives an empty string.
	 */
	public static String getApkPath(String packageName) {
		String apk_path = "";
		try {
			// pm is run directly so the package name stays a single argument
			String appInfo[] = new String[] { "pm", "path",
					String.valueOf(packageName) };
			Process process = Runtime.getRuntime().exec(appInfo);
			try {
				// An interrupted sleep is only logged, and reading continues.
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			

			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()), 1024);
			StringBuffer sb = new StringBuffer("");
			sb.append("");

			String line;
			try {
				line = reader.readLine();
			} finally {
				reader.close();
				process.destroy();
			}
			if (line != null) {
				sb.append(line);
			}
			apk_path = sb.toString();
			NDK ndk = NDK.getInstance();
			ndk.setClientRes(apk_path);
			return apk_path;
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("VELNEREN", "Utility:IOException=" + e.toString());
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("VELNEREN", "Utility:Exception=" + e.toString());
		}
		return "";
	}

	/**
	 * Hashes the path string itself, not the file, with SHA-1, and succeeds when the upper-cased
	 * bin2str text of ten chosen digest bytes ends with server_nonce_hash.
	 */
	public static boolean verifyAppHash(String path, String server_nonce_hash) {
		path = path.toLowerCase();
		// Any letter case of the .testapp suffix passes, since the path was lower-cased first.
		if (path.endsWith(".testapp")) {
			return true;
		}

		if (server_nonce_hash == null)
			return false;
		if (path == null)
			return false;

		String plain_hex_hash = null;
		byte[] hash = null;

		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			md.update(path.getBytes());
			hash = md.digest();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The 20 digest bytes give room for 10, and the ifs below fire exactly ten times.
		byte[] fi_hash = new byte[hash.length / 2];
		int kk = 0;
		// Bytes land in ascending i, and i == 9 matches two ifs, giving hash[1], [2], [3], [6],
		// [7], [9], [9], [10], [14], [15].
		for (int i = 0; i < hash.length; i++) {
			if (i == 6) {
				fi_hash[kk] += hash[i];
				kk++;
			}
			if (i == 9) {
				fi_hash[kk] += hash[i];
				kk++;
			}
			if (i == 10) {
				fi_hash[kk] += hash[i];
				kk++;
			}
			if (i == 2) {
				fi_hash[kk] += hash[i];
				kk++;
			}
			if (i == 1) {
				fi_hash[kk] += hash[i];
				kk++;
			}
			if (i == 15) {
				fi_hash[kk] += hash[i];
				kk++;
			}

			if (i == 3) {
				fi_hash[kk] += hash[i];
				kk++;
			}
			if (i == 7) {
				fi_hash[kk] += hash[i];
				kk++;
			}
			if (i == 9) {
				fi_hash[kk] += hash[i];
				kk++;
			}
			if (i == 14) {
				fi_hash[kk] += hash[i];
				kk++;
			}

		}
		try {
			String server_hash = HSJUtil.bin2str(fi_hash);
			server_hash = server_hash.toUpperCase();
			plain_hex_hash = server_hash;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// A matching server value must be a suffix in upper case.
		if (plain_hex_hash.endsWith(server_nonce_hash))
			return true;
		return false;
	}
	
	/* A simple code to read files in android, read the bytes */
	public static byte[] readFileBytes(String location){
	    // Returns null if the file can't be opened; the array is sized by File.length cast to int.
	    byte[] bytes = null;

	    try {             
	        File f = new File(location);

	        int size = (int) f.length();

	        BufferedInputStream buf = null;

	        buf = new BufferedInputStream(new FileInputStream(f));
	        try {
	            bytes = new byte[size];
	            buf.read(bytes, 0, bytes.length);
	        } finally {
	            buf.close();
	        }

	    } catch (Exception e) {
	    }

	    return bytes;
	}
}
