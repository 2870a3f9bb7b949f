/*
 * Hostname check that passes every call to the JVM's default HttpsURLConnection verifier, so it
 * accepts exactly what that verifier accepts.
 */
package com.normerio.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/***************************************************************************
 * TrustAllHostnameVerifier
 *
 * 호스트명 검증은 플랫폼 기본 검증기에 맡김
 ***************************************************************************/
class TrustAllHostnameVerifier implements HostnameVerifier {
    /**
     * Captured once when the class loads; a default verifier set later is not seen.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return PLATFORM_VERIFIER.verify(hostname, session);
    }
}
