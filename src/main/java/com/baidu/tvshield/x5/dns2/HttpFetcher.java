/*
 * Performs single HTTP or HTTPS requests and returns the response body as a String, optionally
 * sending a Host header that differs from the URL's host. Each public get or post method records
 * the method and URL, then an open-stream helper checks connectivity and builds a configured
 * connection through openConnection (proxy choice, TLS setup, headers, retry policy). The helper
 * writes any body and records whether the reply is gzip-encoded; readBody then drains the stream
 * and inflates it when needed, and the caller closes the stream and disconnects. The current
 * connection, the gzip flag and the read buffer are instance fields, so one instance must not run
 * two requests at once.
 */
package com.baidu.tvshield.x5.dns2;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.net.Proxy;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.tvshield.x5.device.ByteEncoder;
import com.baidu.tvshield.x5.device.DeviceIdUtil;
import com.baidu.tvshield.x5.device.Md5Utils;
import com.baidu.tvshield.x5.device.NetUtils;
import com.baidu.tvshield.x5.device.ShieldHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class HttpFetcher {

    private Context context;
    private Handler m_handler;
    private String method;
    private String url;
    /**
     * Holds the connection of the request in flight; every public request method disconnects it
     * and sets it back to null when it finishes.
     */
    private HttpURLConnection connection;
    /**
     * Timeouts are stored in milliseconds; the default of 120 * 1000 is two minutes for both
     * connect and read.
     */
    private int connectTimeout = 120 * 1000;
    private int readTimeout = 120 * 1000;
    /**
     * Written by the open-stream helpers from the latest response's Content-Encoding and read by
     * readBody, so it only describes the most recent response.
     */
    private boolean gzipped = false;
    /**
     * When true, openConnection returns null and the public request methods return null without
     * touching the network.
     */
    private boolean cancelled = false;
    /**
     * Shared 1 KB scratch array used by readAll; it stays null if the allocation in the
     * constructor throws.
     */
    byte[] buffer;

    public HttpFetcher(Context context, Handler handler) {
        this.context = context;
        m_handler = handler;
        try {
            buffer = new byte[1024];
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
    }

    private void setRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    /**
     * Takes seconds and stores milliseconds, e.g. 30 becomes 30000; it affects only connections
     * opened after the call.
     */
    public void setConnectTimeout(int seconds) {
        this.connectTimeout = seconds * 1000;
    }

    public void setReadTimeout(int seconds) {
        this.readTimeout = seconds * 1000;
    }

    /**
     * Builds an SSLContext whose trust manager wraps a platform TrustManagerImpl built from a CA
     * key store, applies a hostname verifier and sets the connection's socket factory. Any failure
     * is reported and leaves the connection with its default TLS settings.
     */
    private void configureSsl(HttpsURLConnection connection, URL url, String httpHost) {
        KeyStore keyStore = null;
        Class<?> trustManagerClass = null;
        try {
            // The system CA store is loaded with a null stream and password; if it cannot be
            // obtained or loaded, the catch falls back to the JVM trust store.
            keyStore = KeyStore.getInstance("AndroidCAStore");
            if (keyStore != null) {
                keyStore.load(null, null);
            }
        } catch (Throwable t1) {
            try {
                // Fallback trust store: the file path and optional password come from system
                // properties, and a missing password leaves passwordChars null.
                String trustStore = System.getProperty("javax.net.ssl.trustStore");
                String password = System.getProperty("javax.net.ssl.trustStorePassword");
                char[] passwordChars = null;
                if (password != null)
                    passwordChars = password.toCharArray();
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                InputStream inputStream = new BufferedInputStream(new FileInputStream(trustStore));
                keyStore.load(inputStream, passwordChars);
                inputStream.close();
            } catch (Throwable t2) {
                ShieldHelper.reportError(t2);
            }
        }
        try {
            X509TrustManager platformTrustManager = null;
            if (keyStore != null) {
                try {
                    // The trust manager class is looked up by name, first in the newer package and
                    // then in the older one; if neither loads, no custom SSLContext is installed.
                    trustManagerClass = Class.forName("com.android.org.conscrypt.TrustManagerImpl");
                } catch (Throwable t3) {
                    ShieldHelper.reportError(t3);
                    trustManagerClass = null;
                }
                if (trustManagerClass == null)
                    try {
                        trustManagerClass = Class.forName("org.apache.harmony.xnet.provider.jsse.TrustManagerImpl");
                    } catch (Throwable t4) {
                        ShieldHelper.reportError(t4);
                    }
                if (trustManagerClass != null)
                    platformTrustManager = (X509TrustManager) trustManagerClass.getDeclaredConstructor(new Class[]{KeyStore.class}).newInstance(new Object[]{keyStore});
            }
            if (platformTrustManager != null) {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{new LoggingTrustManager(platformTrustManager)}, new SecureRandom());
                // The hostname verifier is applied before the socket factory is chosen, and only
                // when a platform trust manager was built.
                ShieldHelper.applyHostnameVerifier(connection, url, httpHost);
                try {
                    // With a custom Host, an external class is asked by reflection for a socket
                    // factory bound to that host; if the class is absent or the call fails, the
                    // catch installs the local SSLContext factory instead.
                    if (!TextUtils.isEmpty(httpHost)) {
                        Method getSocketFactory = Class.forName("com.baidu.safehttp.SafeHttp").getMethod("getSocketFactoryForHost", new Class[]{String.class});
                        connection.setSSLSocketFactory((SSLSocketFactory) getSocketFactory.invoke(null, new Object[]{httpHost}));
                    } else {
                        connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    }
                } catch (Throwable t5) {
                    connection.setSSLSocketFactory(sslContext.getSocketFactory());
                    ShieldHelper.reportError(t5);
                }
            }
            return;
        } catch (Throwable t) {
            ShieldHelper.reportError(t);
        }
    }

    /**
     * Returns null without opening anything when cancelled or when method or URL is empty; any
     * method other than GET or POST is changed to POST.
     */
    private HttpURLConnection openConnection(String httpHost) throws Throwable {
        if (cancelled)
            return null;
        if ((TextUtils.isEmpty(method)) || (TextUtils.isEmpty(url)))
            return null;
        if ((!method.equals("POST")) && (!method.equals("GET")))
            method = "POST";
        URL requestUrl = new URL(url);
        String proxyHost = null;
        int proxyPort = 80;
        // A proxy is only considered when the active network is not Wi-Fi; on API 13 and later it
        // comes from the http.proxyHost and http.proxyPort properties, where an empty or
        // unparsable port becomes -1, and older releases ask android.net.Proxy.
        if (!NetUtils.isActiveNetworkWifi(context))
            if (Build.VERSION.SDK_INT >= 13) {
                proxyHost = System.getProperties().getProperty("http.proxyHost");
                String port = System.getProperties().getProperty("http.proxyPort");
                if (!TextUtils.isEmpty(port)) {
                    try {
                        proxyPort = Integer.parseInt(port);
                    } catch (Throwable e) {
                        proxyPort = -1;
                    }
                } else {
                    proxyPort = -1;
                }
            } else {
                proxyHost = Proxy.getHost(context);
                proxyPort = Proxy.getPort(context);
            }
        HttpURLConnection connection;
        // A proxy is used only with a non-null host and a positive port, so -1 or 0 means a direct
        // connection; createUnresolved leaves name resolution to the proxy.
        if ((proxyHost != null) && (proxyPort > 0)) {
            InetSocketAddress address = InetSocketAddress.createUnresolved(proxyHost, proxyPort);
            java.net.Proxy proxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, address);
            connection = (HttpURLConnection) requestUrl.openConnection(proxy);
        } else {
            connection = (HttpURLConnection) requestUrl.openConnection();
        }
        if ((connection instanceof HttpsURLConnection))
            configureSsl((HttpsURLConnection) connection, requestUrl, httpHost);
        connection.setRequestMethod(method);
        connection.setDoInput(true);
        // Output is enabled only for POST, which getOutputStream needs before a body can be
        // written.
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
        }
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        // The device id header carries an MD5 hash of the id from DeviceIdUtil rather than the id
        // itself.
        connection.setRequestProperty("x-device-id", Md5Utils.md5(DeviceIdUtil.getCuid(context)));
        String appKey = ShieldHelper.getAppKey();
        String versionName = ShieldHelper.getVersionName(context);
        String channelId = ShieldHelper.getChannelId(context);

        // Set only when a host is given, so the URL can name one address while the server is told
        // a different host name.
        if (!TextUtils.isEmpty(httpHost))
            connection.setRequestProperty("Host", httpHost);
        // Produces a value shaped like "x5/<appKey>/<versionName>/<channelId>".
        connection.setRequestProperty("User-Agent", "x5/" + appKey + "/" + versionName + "/" + channelId);
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Because gzip is advertised, every open-stream helper checks Content-Encoding and sets
        // the gzip flag accordingly.
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());

        // Retry on connection failure is switched off, so a failed attempt surfaces as an
        // exception to the caller.
        applyRetryPolicy(connection, false);
        return connection;
    }

    // Sets the retry-on-failure flag of the connection's internal client via reflection.
    private void applyRetryPolicy(HttpURLConnection connection, boolean retry) {
        try {
            // This only succeeds when the connection class has a field named client whose object
            // offers setRetryOnConnectionFailure(boolean); otherwise the reflection error is
            // reported and the connection keeps its default behaviour.
            Field field = connection.getClass().getDeclaredField("client");
            field.setAccessible(true);
            Object client = field.get(connection);
            Method method = client.getClass().getDeclaredMethod("setRetryOnConnectionFailure", new Class[]{Boolean.TYPE});
            method.setAccessible(true);
            method.invoke(client, new Object[]{Boolean.valueOf(retry)});

        } catch (Throwable t) {
            ShieldHelper.reportError(t);
        }
    }

    /**
     * Returns null for a null stream or a null decompression result; otherwise the bytes are
     * decoded with the platform default charset.
     */
    private String readBody(InputStream inputStream) throws Throwable {
        if (inputStream == null) {
            return null;
        }
        byte[] body = readAll(inputStream);
        if (body == null) {
            return null;
        }
        if (gzipped)
            body = ByteEncoder.decompress(body);
        if (body == null) {
            return null;
        }
        return new String(body);
    }

    /**
     * Same flow as post but forwards httpHost for the Host header and TLS setup; the finally block
     * closes the stream and disconnects even when an exception propagates.
     */
    public String postWithHost(String url, String httpHost, byte[] data) throws Throwable {
        InputStream inputStream = null;
        setRequest("POST", url);
        try {
            inputStream = openStream(data, httpHost);
            if (inputStream == null) {
                return null;
            }
            return readBody(inputStream);
        } finally {
            if (inputStream != null)
                inputStream.close();
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    /**
     * Sends data as the request body and returns the decoded response text, or null when no
     * connection was opened.
     */
    public String post(String url, byte[] data) throws Throwable {
        InputStream inputStream = null;
        setRequest("POST", url);
        try {
            inputStream = openStream(data, null);
            if (inputStream == null) {
                return null;
            }
            return readBody(inputStream);
        } finally {
            if (inputStream != null)
                inputStream.close();
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    /**
     * Throws NetworkErrorException when there is no connectivity; with null data the response is
     * read without writing anything, otherwise the bytes are written unchanged.
     */
    private InputStream openStream(byte[] data, String httpHost) throws Throwable {
        if (!NetUtils.isNetworkConnected(context))
            throw new NetworkErrorException("requestFromServerStreamByte no network");
        connection = openConnection(httpHost);
        if (connection == null)
            return null;
        if (data == null) {
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                gzipped = true;
            } else {
                gzipped = false;
            }
            return connection.getInputStream();
        }
        BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
        outputStream.write(data);
        outputStream.flush();
        outputStream.close();
        // Reading the status code sends the request and waits for the reply; the code is not
        // checked here, so an error status makes getInputStream throw.
        int code = connection.getResponseCode();
        StringBuffer status = new StringBuffer();
        status.append("code:" + code).append(",content:" + connection.getContent())
                .append("response:" + connection.getResponseMessage());

        // Content-Encoding is only meaningful once the response headers have arrived, which is why
        // it is read after the status.
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            gzipped = true;
        } else {
            gzipped = false;
        }
        return connection.getInputStream();
    }

    /**
     * Reads until end of stream in chunks of at most 1024 bytes through the shared buffer; an
     * empty body yields an empty array, not null.
     */
    private byte[] readAll(InputStream inputStream) throws Throwable {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int nRead;
        while ((nRead = inputStream.read(buffer)) != -1) {
            bos.write(buffer, 0, nRead);
        }
        byte[] data = bos.toByteArray();
        bos.close();
        return data;
    }

    /**
     * Unlike the host variant, this helper requires HTTP 200 before reading and throws
     * DnsException carrying the status code otherwise.
     */
    private InputStream openGetStream(String body) throws Throwable {
        if (!NetUtils.isNetworkConnected(context))
            throw new NetworkErrorException("requestFromServerStream no network");
        connection = openConnection(null);
        if (connection == null)
            return null;
        int nCode = connection.getResponseCode();
        if (nCode != 200) {
            throw new DnsException(nCode);
        }
        if (body == null) {
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                gzipped = true;
            } else {
                gzipped = false;
            }
            return connection.getInputStream();
        }
        // A non-null body is compressed with ByteEncoder before it is written.
        BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
        outputStream.write(ByteEncoder.compress(body.getBytes()));
        outputStream.flush();
        outputStream.close();
        connection.getResponseCode();
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            gzipped = true;
        } else {
            gzipped = false;
        }
        return connection.getInputStream();
    }

    /**
     * Calls connect() explicitly and does not inspect the status code, so an error status only
     * shows up when getInputStream throws.
     */
    private InputStream openGetStreamWithHost(String body, String httpHost) throws Throwable {
        if (!NetUtils.isNetworkConnected(context))
            throw new NetworkErrorException("requestFromServerStream no network");
        connection = openConnection(httpHost);
        if (connection == null)
            return null;
        connection.connect();

        if (body == null) {
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                gzipped = true;
            } else {
                gzipped = false;
            }
            return connection.getInputStream();
        }
        BufferedOutputStream outputStream = new BufferedOutputStream(connection.getOutputStream());
        // The body text is compressed with ByteEncoder before writing, as in openGetStream.
        outputStream.write(ByteEncoder.compress(body.getBytes()));
        outputStream.flush();
        outputStream.close();
        connection.getResponseCode();
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            gzipped = true;
        } else {
            gzipped = false;
        }
        return connection.getInputStream();
    }

    // Delegates to the platform trust manager and logs a failed server check before rethrowing it.
    class LoggingTrustManager implements X509TrustManager {
        /**
         * The platform trust manager that does the actual checks; every method forwards to it.
         */
        private X509TrustManager delegate = null;

        LoggingTrustManager(X509TrustManager delegate) {
            this.delegate = delegate;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            try {
                // A rejected server chain is logged and then rethrown, so the handshake still
                // fails.
                delegate.checkServerTrusted(chain, authType);
            } catch (CertificateException e) {
                NetUtils.logError(e);
                throw e;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

    /**
     * On failure the stream is closed and the connection dropped, then the original error is
     * rethrown; if that cleanup itself throws, the error is logged and null is returned instead. A
     * cleanup failure after success also yields null rather than the body.
     */
    public String get(String url) throws Throwable {
        InputStream is = null;
        String body = null;
        try {
            setRequest("GET", url);
            is = openGetStream(null);
            if (is != null) {
                body = readBody(is);
            }
        } catch (Throwable e) {
            try {
                if (is != null)
                    is.close();
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            } catch (Throwable e1) {
                NetUtils.logError(e1);
                return null;
            }
            throw e;
        }
        try {
            if (is != null)
                is.close();
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            return body;
        } catch (Throwable e) {
            NetUtils.logError(e);
            return null;
        }
    }

    /**
     * Same cleanup and error rules as get, but the Host header and TLS setup use httpHost, and no
     * 200 status check is made before reading.
     */
    public String getWithHost(String url, String httpHost) throws Throwable {
        InputStream is = null;
        String body = null;
        try {
            setRequest("GET", url);
            is = openGetStreamWithHost(null, httpHost);
            if (is != null) {
                body = readBody(is);
            }
        } catch (Throwable e) {
            try {
                if (is != null)
                    is.close();
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            } catch (Throwable e1) {
                NetUtils.logError(e1);
                return null;
            }
            throw e;
        }
        try {
            if (is != null)
                is.close();
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
            return body;
        } catch (Throwable e) {
            NetUtils.logError(e);
            return null;
        }
    }

}
