/*
 * Sends one HTTP or HTTPS POST and returns the whole response body, but only when the status is
 * 200. Any other status, or any exception, is printed to standard output and turned into null. The
 * connection is opened, configured, written, checked and read in that order, and it is
 * disconnected in the finally block on every path.
 */
package com.normerio.network;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

/***************************************************************************
 * HttpUrlClient
 *
 * URL(http/https)로 POST 요청을 보내고 200 응답의 본문을 돌려준다.
 * 다른 응답 코드나 통신 오류는 null.
 ***************************************************************************/
public class HttpUrlClient {

    public static byte[] post(String url, byte[] body, String contentType, int timeoutSec) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            if ( conn instanceof HttpsURLConnection ) {
                // HTTPS gets a fresh TLS context. Calling init with three nulls takes the
                // installed default key managers, trust managers and random source, and the
                // default hostname verifier is set explicitly.
                SSLContext ssl = SSLContext.getInstance("TLS");
                ssl.init(null, null, null);
                ((HttpsURLConnection) conn).setSSLSocketFactory(ssl.getSocketFactory());
                ((HttpsURLConnection) conn).setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
            }
            // Seconds become milliseconds, so 30 gives 30000; the value applies separately to
            // connecting and to each read.
            conn.setConnectTimeout(timeoutSec * 1000);
            conn.setReadTimeout(timeoutSec * 1000);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", contentType);
            // This must be set before getOutputStream. The body is written and its stream closed
            // before getResponseCode, which sends the request and waits for the answer.
            conn.setDoOutput(true);
            try ( OutputStream out = conn.getOutputStream() ) {
                out.write(body);
            }
            int status = conn.getResponseCode();
            if ( status != HttpURLConnection.HTTP_OK ) {
                System.out.println("ERROR : HttpUrlClient.post :::" + url + " HTTP " + status);
                return null;
            }
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            try ( InputStream in = conn.getInputStream() ) {
                byte[] buffer = new byte[4096];
                int readlen;
                while ( (readlen = in.read(buffer)) != -1 ) {
                    bout.write(buffer, 0, readlen);
                }
            }
            return bout.toByteArray();
        } catch ( Exception e ) {
            System.out.println("ERROR : HttpUrlClient.post Exception :::" + url + " " + e.toString());
            return null;
        } finally {
            if ( conn != null ) {
                conn.disconnect();
            }
        }
    }
}
