/*
 * Performs blocking HTTP GET, POST and DELETE requests with HttpURLConnection and returns the
 * response body as one string. It returns "" when the URL cannot be opened, the status is not 200,
 * or an I/O error occurs. The string-header overloads split a header string on spaces into
 * "Name:Value" pairs before calling the array versions. The InSeparateThread variants hand the
 * request to an AsyncTask and poll its completion flag every 50 ms, so the network I/O runs on a
 * worker while the calling thread waits for the result.
 */
package kr.co.talsalin.easyauth.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class HttpUtil {

	private static final String logTag		= "b";

	public static String get(String url, String headers) {
		// A null headers string throws here. An empty one yields a single empty entry whose split
		// below has no pair[1], so it throws ArrayIndexOutOfBoundsException, which the catch
		// blocks do not handle.
		return getRequest(url, headers.split(" "));
	}
	
	public static String getRequest(String url, String[] headers) {
		
		HttpURLConnection conn = null;
		BufferedReader rd = null;
		
		String result = "";
		
		try {
			conn = openConnection(url);
			if (conn == null) {
				return result;
			}
			
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			
			if (headers != null) {
				for (String header : headers) {
					// split(":") cuts at every colon, so only the text up to a second colon
					// becomes the value: "Authorization:Bearer:x" sends Authorization: Bearer.
					// Values also cannot contain spaces when they come through the string
					// overloads, which split on them.
					String pair[] = header.split(":");
					conn.setRequestProperty(pair[0], pair[1]);
				}
			}
			
			conn.connect();
			
			int resCode = conn.getResponseCode();
			String resMsg = conn.getResponseMessage();
			
			Log.d(logTag, "[get] ResponseCode::: " + resCode);
			Log.d(logTag, "[get] ResponseMessage::: " + resMsg);
			
			// Only exactly 200 is read; 201, 204 or any error status returns "", the same as a
			// failed connection.
			if (resCode == 200) {
				StringBuffer sb = new StringBuffer();
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = "";
				// readLine drops line terminators, so a body of the two lines a and b comes back
				// as ab.
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				result = sb.toString();
			}
			
		} catch (ProtocolException e) {
			Log.e(logTag, "[get] ProtocolException " + e.getMessage());
		} catch (IOException e) {
			Log.e(logTag, "[get] IOException " + e.getMessage());
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return result;
	}

	public static String post(String url, String headers, String param) {
		return postRequest(url, headers.split(" "), param);
	}

	public static String postRequest(String url, String[] headers, String param) {
		
		HttpURLConnection conn = null;
		
		BufferedReader rd = null;
		BufferedWriter wr = null;
		String result = "";
		
		try {
			conn = openConnection(url);
			if (conn == null) {
				return result;
			}
			
			// No timeouts are set for POST, so it waits as long as the connection defaults allow.
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			
			if (headers != null) {
				for (String header : headers) {
					String pair[] = header.split(":");
					conn.setRequestProperty(pair[0], pair[1]);
				}
			}
			
			// getOutputStream opens the connection, so the body is sent before connect(), which
			// then has no effect on an already open connection.
			wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
			wr.write(param);
			wr.flush();
			// The writer is closed again in finally; closing an already closed writer does
			// nothing.
			wr.close();
			
			conn.connect();
			
			int resCode = conn.getResponseCode();
			String resMsg = conn.getResponseMessage();
			
			Log.d(logTag, "[post] ResponseCode::: " + resCode);
			Log.d(logTag, "[post] ResponseMessage::: " + resMsg);
			
			if (resCode == 200) {
				StringBuffer sb = new StringBuffer();
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = "";
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				result = sb.toString();
			}
			
		} catch (ProtocolException e) {
			Log.e(logTag, "[post] ProtocolException " + e.getMessage());
		} catch (IOException e) {
			Log.e(logTag, "[post] IOException IOException " + e.getMessage());
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			if (wr != null) {
				try {
					wr.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return result;
	}
	
	public static String delete(String url, String headers, String param) {
		return deleteRequest(url, headers.split(" "), param);
	}
	
	public static String deleteRequest(String url, String[] headers, String param) {
		
		HttpURLConnection conn = null;
		
		BufferedReader rd = null;
		BufferedWriter wr = null;
		String result = "";
		
		try {
			conn = openConnection(url);
			if (conn == null) {
				return result;
			}
			
			conn.setRequestMethod("DELETE");
			conn.setDoInput(true);
			// DELETE sends a body, so output is enabled just as for POST.
			conn.setDoOutput(true);
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			
			if (headers != null) {
				for (String header : headers) {
					String pair[] = header.split(":");
					conn.setRequestProperty(pair[0], pair[1]);
				}
			}
			
			wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream()));
			wr.write(param);
			wr.flush();
			wr.close();
			
			conn.connect();
			
			int resCode = conn.getResponseCode();
			String resMsg = conn.getResponseMessage();
			
			Log.d(logTag, "[delete] ResponseCode::: " + resCode);
			Log.d(logTag, "[delete] ResponseMessage::: " + resMsg);
			
			if (resCode == 200) {
				StringBuffer sb = new StringBuffer();
				rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line = "";
				while ((line = rd.readLine()) != null) {
					sb.append(line);
				}
				result = sb.toString();
			}
			
		} catch (ProtocolException e) {
			Log.e(logTag, "[delete] ProtocolException " + e.getMessage());
		} catch (IOException e) {
			Log.e(logTag, "[delete] IOException " + e.getMessage());
		} finally {
			if (rd != null) {
				try {
					rd.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			if (wr != null) {
				try {
					wr.close();
				} catch (IOException e) {
					// do nothing
				}
			}
			if (conn != null) {
				conn.disconnect();
			}
		}
		
		return result;
	}
	
	/**
	 * Used only for https URLs, where openConnection returns an HttpsURLConnection, so the cast
	 * holds; on a malformed URL it logs and returns null.
	 */
	private static HttpsURLConnection getHttpsConnection(String httpsUrl) {
		
		HttpsURLConnection conn = null;
		
		try {
			URL url = new URL(httpsUrl);
			
			conn = (HttpsURLConnection) url.openConnection();
		} catch (MalformedURLException e) {
			Log.e(logTag, "[getUrlConnection] MalformedURLException " + e.getMessage());
		} catch (IOException e) {
			Log.e(logTag, "[getUrlConnection] IOException " + e.getMessage());
		}
		
		return conn;
	}
	
	private static HttpURLConnection openConnection(String httpUrl) {
		
		if(httpUrl.toLowerCase().startsWith("https")) {
			return getHttpsConnection(httpUrl);	
		}
		
		HttpURLConnection conn = null;
		
		try {
			URL url = new URL(httpUrl);
			conn = (HttpURLConnection) url.openConnection();
		} catch (MalformedURLException e) {
			Log.e(logTag, "[getUrlConnection] MalformedURLException " + e.getMessage());
		} catch (IOException e) {
			Log.e(logTag, "[getUrlConnection] IOException " + e.getMessage());
		}
		
		return conn;
	}
	
	public static String getInSeparateThread(String url, String headers) {
		GetTask getTask = new GetTask();
		getTask.execute(url, headers);
		
		// Spins until the worker sets its flag. An interrupt is only logged and the loop
		// continues, so the wait ends only when the task does, bounded by the 5 s timeouts.
		while (getTask.isFinished() == false) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Log.e(logTag, "[getInSeparateThread] InterruptedException " 
						+ e.getMessage());
			}
		}
		
		return getTask.getResult();
	}
	
	public static String postInSeparateThread(String url, String headers, String params) {
		AuthTask authTask = new AuthTask();
		authTask.execute(url, headers, params);
		
		// Same polling as the GET variant, but through the task's isDone flag; POST sets no
		// timeouts, so this wait has no fixed bound.
		while (authTask.isDone() == false) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Log.e(logTag, "[postInSeparateThread] InterruptedException " 
						+ e.getMessage());
			}
		}
		
		return authTask.getResult();
	}

	public static String deleteInSeparateThread(String url, String headers, String params) {
		DeleteTask authTask = new DeleteTask();
		authTask.execute(url, headers, params);
		
		// Same polling loop, ending when the DeleteTask flag is set.
		while (authTask.isFinished() == false) {
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Log.e(logTag, "[deleteInSeparateThread] InterruptedException " 
						+ e.getMessage());
			}
		}
		
		return authTask.getResult();
	}
}
