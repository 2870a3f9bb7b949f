/*
 * Downloads a URL into a byte array: null means the request threw, an empty array means the status
 * wasn't 200, and otherwise the full body is returned.
 */
package com.aldetor.velneren.android.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

public class HttpUtil
{
	static final HostnameVerifier hostnameVerifier = new AcceptAllHostnameVerifier();

	public static byte[] fetchUrl(String urlString, int timeoutSecond)
	{
		HttpURLConnection conn = null;
		ByteArrayOutputStream baos = null;
		// The timeout in seconds must be 1 to 30, else 8 s is used: 15 gives 15000 ms, while 0 or
		// 45 give 8000; it applies to the connect and to each read.
		int timeoutMillisecond = 8 * 1000;
		if (timeoutSecond < 1 || timeoutSecond > 30)
		{
		}
		else
			timeoutMillisecond = timeoutSecond * 1000;

		try
		{
			baos = new ByteArrayOutputStream();
			URL url = new URL(urlString);
			if (url.getProtocol().toLowerCase().equals("https"))
			{
				HttpsURLConnection https = (HttpsURLConnection) url.openConnection();
				conn = https;
			}
			else
			{
				conn = (HttpURLConnection) url.openConnection();
			}
			
			if (conn != null)
			{
				conn.setConnectTimeout(timeoutMillisecond);
				conn.setReadTimeout(timeoutMillisecond);
				conn.setUseCaches(false);
				int respCode = conn.getResponseCode();
				respCode = conn.getResponseCode();
				if (respCode == 200)
				{
					InputStream is = conn.getInputStream();
					byte[] buffer = new byte[7500];
					int len = 0;
					// Reads in 7500-byte chunks until read returns 0 or -1.
					while ((len = is.read(buffer, 0, buffer.length)) > 0)
					{
						baos.write(buffer, 0, len);
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// Disconnect runs on every path, including the null return.
			if (conn != null)
				conn.disconnect();
		}
		return baos.toByteArray();
	}
}
