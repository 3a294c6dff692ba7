/*
 * Builds a TLS context whose only trust manager hands every certificate check to the platform's
 * default X509 trust manager. It then installs that context's socket factory as the process-wide
 * default for HttpsURLConnection. The installation happens at most once per process, guarded by a
 * static flag under a class-wide lock.
 */
package com.galsalio.sdk.ui.settings;

import com.galsalio.sdk.logging.DefaultLogger;

import java.net.Socket;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Installs the trust used to reach the voucher service. Every host keeps the platform's
 * certificate chain and host name checks.
 */
public class VoucherUtils {

    private static final String TAG = DefaultLogger.makeLogTag(VoucherUtils.class);
    /**
     * Guarded by the synchronized method; it becomes true only after the factory has been
     * installed.
     */
    private static boolean sInstalled;

    /** Installs, once per process, the trust for the voucher hosts on HttpsURLConnection. */
    public static synchronized void trustVoucherCertficates() {
        // After a successful install, later calls return at once.
        if (sInstalled) return;
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the system's default trusted certificates.
            tmf.init((KeyStore) null);
            X509TrustManager platform = null;
            // If there are several X509 managers, the last one found is kept.
            for (TrustManager tm : tmf.getTrustManagers()) {
                if (tm instanceof X509TrustManager) platform = (X509TrustManager) tm;
            }
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, new TrustManager[]{new VoucherTrustManager(platform)}, new SecureRandom());
            // The default affects every HttpsURLConnection created afterwards, not only those to
            // voucher hosts.
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            // Set only after every step succeeded, so a failed attempt is retried on the next
            // call.
            sInstalled = true;
        } catch (Exception e) {
            DefaultLogger.e(TAG, "Could not install the voucher certificate trust", e);
        }
    }

    /**
     * Checks every chain with the platform but leaves the name to HttpsURLConnection's hostname
     * verifier, which the socket and engine variants would otherwise check as well.
     */
    private static class VoucherTrustManager extends X509ExtendedTrustManager {
        /**
         * The platform's manager, found in trustVoucherCertficates, to which every check is
         * delegated.
         */
        private final X509TrustManager platform;

        VoucherTrustManager(X509TrustManager platform) {
            this.platform = platform;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            platform.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            platform.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platform.checkServerTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket) throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine) throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platform.checkClientTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return platform.getAcceptedIssuers();
        }
    }
}
