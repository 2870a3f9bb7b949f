/*
 * Certificate trust checks passed to the JVM's default X509 trust manager, which is built from the
 * default TrustManagerFactory algorithm. Each instance loads its own delegate when it is
 * constructed. All three interface methods pass their arguments and results straight through, so a
 * rejected chain surfaces as the delegate's CertificateException.
 */
package com.normerio.network;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/***************************************************************************
 * TrustAllTrustManager class
 *
 * 인증서 체크는 플랫폼 기본 신뢰 저장소를 사용하는 기본 TrustManager에 맡김.
 ***************************************************************************/
class TrustAllTrustManager implements X509TrustManager {
    /**
     * If no delegate can be loaded, construction fails with IllegalStateException.
     */
    private final X509TrustManager platformTrustManager = loadPlatformTrustManager();

    @Override public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager.checkClientTrusted(chain, authType);
    }
    @Override public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        platformTrustManager.checkServerTrusted(chain, authType);
    }
    @Override public X509Certificate[] getAcceptedIssuers() { return platformTrustManager.getAcceptedIssuers(); }

    private static X509TrustManager loadPlatformTrustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trust store.
            tmf.init((KeyStore) null);
            // The factory may return several managers; the first X509TrustManager found is used.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) {
                    return (X509TrustManager) tm;
                }
            }
        } catch (GeneralSecurityException e) {
            // Wraps the checked exception, keeping it as the cause, so the field initializer can
            // call this method.
            throw new IllegalStateException(e);
        }
        throw new IllegalStateException("No X509TrustManager available");
    }
}
