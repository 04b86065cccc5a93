/*
 * Builds TLS settings for HTTP clients. buildSslConfig makes a TLS SSLContext around one X509
 * trust manager and returns its socket factory together with that manager. The manager comes from
 * bundled certificates through buildTrustManagers, or from the platform default trust store
 * through systemTrustManager when that returns null. The static trustAllManager and
 * allowAllHostnames objects forward each check to the platform trust manager and to the default
 * HttpsURLConnection hostname verifier, so their answers match the platform's.
 */
package com.elrifen.library.tls;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class SslUtil {
    public static X509TrustManager trustAllManager = new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Every check builds a new platform trust manager, and if none can be found, the
            // CertificateException thrown rejects the chain.
            platformTrustManager().checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            platformTrustManager().checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // getAcceptedIssuers cannot throw checked exceptions, so a failed lookup yields an
            // empty issuer array.
            try {
                return platformTrustManager().getAcceptedIssuers();
            } catch (CertificateException e) {
                return new X509Certificate[0];
            }
        }
    };

    /**
     * Converts both a null manager and NoSuchAlgorithmException into CertificateException, the
     * only checked exception the trust callbacks may throw.
     */
    private static X509TrustManager platformTrustManager() throws CertificateException {
        try {
            X509TrustManager manager = systemTrustManager();
            if (manager == null) {
                throw new CertificateException("No X509TrustManager available");
            }
            return manager;
        } catch (NoSuchAlgorithmException e) {
            throw new CertificateException(e);
        }
    }

    public static HostnameVerifier allowAllHostnames = new HostnameVerifier() {
        @Override
        public boolean verify(String hostname, SSLSession session) {
            // This reads the HttpsURLConnection default at each check, so a later change to that
            // default takes effect here.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };

    /**
     * buildSslConfig fills both fields together, so the socket factory always matches the trust
     * manager stored beside it.
     */
    public final static class SslConfig {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }


    public static SslConfig buildSslConfig() {
        // An empty array makes buildTrustManagers return null, so the platform-store branch below
        // runs: 0 certificates, then null, then systemTrustManager().
        InputStream[] certificates = new InputStream[0];
        final SslConfig config = new SslConfig();
        try {
            TrustManager[] managers = buildTrustManagers(certificates);
            X509TrustManager trustManager = null;
            if (managers != null) {
                for (TrustManager manager : managers) {
                    if (manager instanceof X509TrustManager) {
                        trustManager = (X509TrustManager) manager;
                        // The first X509 manager found is used. If there is none, trustManager
                        // stays null and goes into init as null.
                        break;
                    }
                }
            } else {
                // no bundled certificates: use the platform trust store
                trustManager = systemTrustManager();
            }
            final SSLContext sslTls = SSLContext.getInstance("TLS");
            // Null key managers and a null random source make init fall back to provider defaults.
            sslTls.init(null, new TrustManager[]{trustManager}, null);
            config.socketFactory = sslTls.getSocketFactory();
            config.trustManager = trustManager;
            return config;
        } catch (NoSuchAlgorithmException e) {
            // A missing TLS algorithm or a failed init is raised as an unchecked AssertionError
            // instead of returning a partly filled config.
            throw new AssertionError(e);
        } catch (KeyManagementException e) {
            throw new AssertionError(e);
        }
    }

    private static X509TrustManager systemTrustManager() throws NoSuchAlgorithmException {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore makes the factory use the platform's default trusted certificates.
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (KeyStoreException e) {
            throw new AssertionError(e);
        }
        // The result is null only when the factory offers no X509TrustManager.
        return null;
    }

    public static TrustManager[] buildTrustManagers(InputStream... certificates) {
        // With no certificates, null tells the caller to fall back to the platform store.
        if (certificates.length <= 0) {
            return null;
        }
        try {
            final CertificateFactory factory = CertificateFactory.getInstance("X.509");
            final KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
            store.load(null);
            int i = 0;
            for (InputStream in : certificates) {
                // Each certificate is stored under its index as its alias; for example, the third
                // stream is stored as "2".
                store.setCertificateEntry(Integer.toString(i++), factory.generateCertificate(in));
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                    }
                }
            }
            TrustManagerFactory manager = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            manager.init(store);
            return manager.getTrustManagers();
        } catch (Exception e) {
            // Any failure while loading or parsing returns null, which buildSslConfig treats like
            // having no certificates.
            return null;
        }
    }
}
