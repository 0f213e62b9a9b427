/*
 * Builds TLS sockets for Apache HttpClient that trust both the platform's default certificate
 * authorities and those in a given key store. The constructor creates its own TLS SSLContext
 * around AdditionalKeyStoresTrustManager, and both createSocket overrides take their sockets from
 * that context. The trust manager gathers X509 trust managers from the default store first and
 * then from each added store. It checks a server chain against them in that order and accepts the
 * chain on the first success.
 */
package com.zalteria.sdk.android.internal.common.webapi;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.HostNameResolver;
import org.apache.http.conn.ssl.SSLSocketFactory;

public class AdditionalKeystoreSSLSocketFactory extends SSLSocketFactory {
    protected SSLContext sslContext;

    public AdditionalKeystoreSSLSocketFactory(KeyStore keyStore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
        // All parent arguments are null because sockets come from sslContext; the hostname
        // verifier used in createSocket still comes from the parent.
        super(null, null, null, null, null, (HostNameResolver) null);

        this.sslContext = SSLContext.getInstance("TLS");

        TrustManager[] tm = new TrustManager[]{new AdditionalKeyStoresTrustManager(keyStore)};
        // No key managers are given, so no client certificate is offered; a null SecureRandom
        // makes the context use its default source.
        this.sslContext.init(null, tm, null);
    }

    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Wraps an already connected socket in TLS for the given host; verify throws an
        // IOException when the certificate does not match the host, and the socket is then not
        // returned.
        SSLSocket sslSocket = (SSLSocket) this.sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
        getHostnameVerifier().verify(host, sslSocket);
        return sslSocket;
    }

    public Socket createSocket() throws IOException {
        return this.sslContext.getSocketFactory().createSocket();
    }

    public static class AdditionalKeyStoresTrustManager
            implements X509TrustManager {
        protected ArrayList<X509TrustManager> x509TrustManagers =
                new ArrayList<X509TrustManager>();

        /**
         * A null store passed to init makes that factory use the system default store as well; any
         * failure while building the factories becomes a RuntimeException.
         */
        protected AdditionalKeyStoresTrustManager(KeyStore... additionalkeyStores) {
            ArrayList<TrustManagerFactory> factories =
                    new ArrayList<TrustManagerFactory>();

            try {
                // The default Trustmanager with default keystore
                TrustManagerFactory original = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                original.init((KeyStore) null);
                factories.add(original);
                for (KeyStore keyStore : additionalkeyStores) {
                    TrustManagerFactory additionalCerts =
                            TrustManagerFactory.getInstance(
                                    TrustManagerFactory.getDefaultAlgorithm());
                    additionalCerts.init(keyStore);
                    factories.add(additionalCerts);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            /*
             * Iterate over the returned trustmanagers, and hold on
             * to any that are X509TrustManagers
             */
            for (TrustManagerFactory tmf : factories)
                for (TrustManager tm : tmf.getTrustManagers())
                    if (tm instanceof X509TrustManager)
                        x509TrustManagers.add((X509TrustManager) tm);
            // Ensures get(0) in checkClientTrusted has an element, and that element comes from the
            // default factory because it was added first.
            if (x509TrustManagers.size() == 0)
                throw new RuntimeException(
                        "Couldn't find any X509TrustManagers");
        }

        /*
         * Delegate to the default trust manager.
         */
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            x509TrustManagers.get(0).checkClientTrusted(chain, authType);
        }

        /*
         * Loop over the trustmanagers until we find one that accepts our server
         */
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            // Example: a chain signed by a CA found only in the added store fails the default
            // manager, then passes the next one, so the method returns.
            for (X509TrustManager tm : x509TrustManagers) {
                try {
                    tm.checkServerTrusted(chain, authType);
                    return;
                } catch (CertificateException e) {
                    // ignore
                }
            }
            // The individual rejection reasons are dropped, and the thrown exception carries no
            // message.
            throw new CertificateException();
        }

        public X509Certificate[] getAcceptedIssuers() {
            ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
            for (X509TrustManager tm : x509TrustManagers)
                list.addAll(Arrays.asList(tm.getAcceptedIssuers()));
            // Issuers from all managers are concatenated, so a CA present in both stores appears
            // twice.
            return list.toArray(new X509Certificate[list.size()]);
        }
    }
}
