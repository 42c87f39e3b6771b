package com.zenvalix.x318.utils;

import android.os.Build;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 提供对https的支持
 */
public class HttpsUtil {
    /**
     * Pairs the socket factory with the trust manager its SSLContext was initialised with, so
     * callers needing both get a matching pair.
     */
    public static class SslSettings {
        public SSLSocketFactory socketFactory;
        public X509TrustManager trustManager;
    }

    /**
     * 创建SslSettings实例
     * */
     public static SslSettings createSslSettings(InputStream[] certificateInputStream, InputStream keyStoreInputStream, String keyStorePassword) {
        // Any failure is rethrown as AssertionError, so callers never receive half-filled
        // settings.
        SslSettings sslSettings = new SslSettings();
        X509TrustManager trustManager;

        try {
            // 根据提供的服务器端https证书创建TrustManager
            TrustManager[] trustManagers = createTrustManagers(certificateInputStream);
            // 根据提供的客户端https证书创建KeyManger
            KeyManager[] keyManagers = createKeyManagers(keyStoreInputStream, keyStorePassword);

            // Null means either no certificates were given or loading them failed; in both cases
            // only the system roots are trusted.
            if (trustManagers != null) {
                // The supplied certificates are trusted in addition to the system roots, not
                // instead of them.
                trustManager = new HttpsUtil.CompositeTrustManager(findX509TrustManager(trustManagers));
            } else {
                // 没有提供证书时使用系统默认的TrustManager
                TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null key store initialises the factory with the platform's default trusted
                // CAs.
                factory.init((KeyStore) null);
                trustManager = findX509TrustManager(factory.getTrustManagers());
            }

           SSLContext sslContext = SSLContext.getInstance("TLS");
            // When keyManagers is null the provider's default key management is used, so no client
            // certificate from the BKS store is sent.
            sslContext.init(keyManagers, new TrustManager[]{trustManager}, new SecureRandom());

          SSLSocketFactory socketFactory = sslContext.getSocketFactory();
            // Wrapped so every socket created gets the protocol and cipher lists chosen by
            // Tls12SocketFactory.
            sslSettings.socketFactory = new HttpsUtil.Tls12SocketFactory(socketFactory);
            sslSettings.trustManager = trustManager;
        } catch (Exception e) {
            throw new AssertionError(e);
        }

        return sslSettings;
    }

    /**
     * 创建HostnameVerifier实例,用于https请求域名白名单验证
     */
    public static HostnameVerifier hostnameVerifierFor(final String[] hosts) {
        // Accepts only exact, case-insensitive matches against hosts whose certificate the
        // platform's default verifier also accepts for that name. Null entries are skipped, an
        // empty array rejects every host, and wildcard patterns are not expanded.
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                boolean allowed = false;

                for (String s2 : hosts) {

                    if (s2 != null && s2.equalsIgnoreCase(hostname)) {
                        allowed = true;
                    }
                }

                return allowed && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        };
    }

    /**
     * Returns the TrustManagers for the given certificates, or null if none are given or loading fails
     */
    private static TrustManager[] createTrustManagers(InputStream... trustAssetInputStream) {
        // Null or empty input yields null, which makes the caller fall back to the system trust
        // store.
        if (trustAssetInputStream == null || trustAssetInputStream.length <= 0) {
            return null;
        }

        try {
            // 创建证书实例
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            // 创建keyStore
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) creates an empty key store, which must exist before entries can be set.
            keyStore.load(null);
            int index = 0;
            // 将证书直接写入keyStore
            for (InputStream certificateInputStream : trustAssetInputStream) {
                // Aliases are the array positions "0", "1", ..., so each certificate gets its own
                // entry. Each stream is closed here after parsing, so callers must not reuse it.
                keyStore.setCertificateEntry(Integer.toString(index++), certificateFactory.generateCertificate(certificateInputStream));
                if (certificateInputStream != null) {
                    try {
                        certificateInputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
            // Initialize the TrustManagerFactory
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init(keyStore);

            // Failures below are logged and turned into null rather than thrown.
            return trustManagerFactory.getTrustManagers();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the KeyManagers of the BKS key store, or null if stream or password is null or loading fails
     */
    private static KeyManager[] createKeyManagers(InputStream keyAssetInputStream, String keyStorePassword) {
        // Both the stream and the password are required; otherwise no client key managers are
        // built.
        if (keyAssetInputStream == null || keyStorePassword == null) {
            return null;
        }

        try {
            // The client key file must be in BKS format.
            KeyStore keyStore = KeyStore.getInstance("BKS");
            keyStore.load(keyAssetInputStream, keyStorePassword.toCharArray());

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The same password unlocks both the store and the private keys inside it.
            keyManagerFactory.init(keyStore, keyStorePassword.toCharArray());

            return keyManagerFactory.getKeyManagers();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the first X509TrustManager, or null if there is none. The array itself must not be
     * null.
     */
    private static X509TrustManager findX509TrustManager(TrustManager[] trustManagers) {
        for (TrustManager tm : trustManagers) {
            if (tm instanceof X509TrustManager) {
                return (X509TrustManager) tm;
            }
        }

        return null;
    }

    /**
     * TrustManager composed of the SystemTrustManager and a custom TrustManager
     */
    private static class CompositeTrustManager implements X509TrustManager {

        private X509TrustManager systemTrustManager;
        private X509TrustManager customTrustManager;

        /**
         * The system roots are loaded here. customTrustManager comes from the supplied
         * certificates.
         */
        public CompositeTrustManager(X509TrustManager customTrustManager) throws NoSuchAlgorithmException, KeyStoreException {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            this.systemTrustManager = findX509TrustManager(factory.getTrustManagers());
            this.customTrustManager = customTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // A server chain passes if either the system roots or the custom certificates accept
            // it.
            try {
                //先检验系统根证书，如果失败，再检验自签名证书，
                systemTrustManager.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                // Only reached when the system check fails. The custom check's exception, not the
                // system one, is what reaches the caller.
                customTrustManager.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }

    /**
     * Delegating factory that restricts every socket it creates to the protocols and cipher suites
     * computed once in the static block.
     */
    private static class Tls12SocketFactory extends SSLSocketFactory {
        final SSLSocketFactory delegate;

        static String[] protocols = null;
        static String[] cipherSuites = null;

        static {
            // Both lists are computed once per process from a probe socket of the default factory.
            // An IOException here fails class initialisation.
            try {
                SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket();
                if (socket != null) {
                    if (protocols == null) {
                        List<String> protocolsList = new LinkedList<String>();
                        for (String protocol : socket.getSupportedProtocols()) {
                            // Drops protocols whose names contain "SSL". For example, [SSLv3,
                            // TLSv1, TLSv1.2] becomes [TLSv1, TLSv1.2].
                            if (!protocol.toUpperCase().contains("SSL")) {
                                protocolsList.add(protocol);
                            }
                        }

                        protocols = protocolsList.toArray(new String[protocolsList.size()]);
                    }

                    // Cipher suites are only overridden below API 21; newer devices keep the
                    // delegate's defaults.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && cipherSuites == null) {
                        List<String> defaultTlsCipherSuites = Arrays.asList("TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                                "TLS_DHE_RSA_WITH_AES_128_CBC_SHA",
                                "TLS_DHE_DSS_WITH_AES_128_CBC_SHA",
                                "TLS_DHE_RSA_WITH_AES_256_CBC_SHA",
                                "TLS_RSA_WITH_AES_256_GCM_SHA384",
                                "TLS_RSA_WITH_AES_128_GCM_SHA256",
                                "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256",
                                "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256",
                                "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384",
                                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256",
                                "TLS_ECHDE_RSA_WITH_AES_128_GCM_SHA256",
                                "TLS_RSA_WITH_3DES_EDE_CBC_SHA",
                                "TLS_RSA_WITH_AES_128_CBC_SHA", "TLS_RSA_WITH_AES_256_CBC_SHA",
                                "TLS_ECDHE_ECDSA_WITH_3DES_EDE_CBC_SHA",
                                "TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA",
                                "TLS_ECDHE_RSA_WITH_3DES_EDE_CBC_SHA",
                                "TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA");

                        List<String> supportedCipherSuites = Arrays.asList(socket.getSupportedCipherSuites());
                        Set<String> enabledCipherSuite = new HashSet<String>(defaultTlsCipherSuites);
                        // Keeps only the listed suites the device supports, then adds back
                        // everything already enabled, so no default suite is lost. For example,
                        // listed {A,B}, supported {A,C} and enabled {C} give {A,C}.
                        enabledCipherSuite.retainAll(supportedCipherSuites);
                        enabledCipherSuite.addAll(new HashSet<String>(Arrays.asList(socket.getEnabledCipherSuites())));

                        cipherSuites = enabledCipherSuite.toArray(new String[enabledCipherSuite.size()]);
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public Tls12SocketFactory(SSLSocketFactory base) {
            this.delegate = base;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            // Reports the computed list when present, so callers see what patch() enables.
            return  cipherSuites != null ? cipherSuites : delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return  cipherSuites != null ? cipherSuites : delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return patch(delegate.createSocket());
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return patch(delegate.createSocket(socket, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return patch(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return patch(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return patch(delegate.createSocket(address, port, localAddress, localPort));
        }

        /**
         * Every createSocket overload passes through here. Non-SSL sockets are returned unchanged.
         */
        private Socket patch(Socket s) {
            if (s instanceof SSLSocket) {
                SSLSocket socket = (SSLSocket) s;
                socket.setEnabledProtocols(protocols);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP && cipherSuites!=null) {
                    socket.setEnabledCipherSuites(cipherSuites);
                }
            }

            return s;
        }
    }
}
