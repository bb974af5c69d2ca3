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
    private HttpURLConnection connection;
    private int connectTimeout = 120 * 1000;
    private int readTimeout = 120 * 1000;
    private boolean gzipped = false;
    private boolean cancelled = false;
    byte[] buffer;

    public HttpFetcher(Context paramContext, Handler paramHandler) {
        context = paramContext;
        m_handler = paramHandler;
        try {
            buffer = new byte[1024];
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
    }

    private void setRequest(String paramString1, String paramString2) {
        method = paramString1;
        url = paramString2;
    }

    public void setConnectTimeout(int paramInt) {
        this.connectTimeout = (paramInt * 1000);
    }

    public void setReadTimeout(int paramInt) {
        this.readTimeout = (paramInt * 1000);
    }

    private void configureSsl(HttpsURLConnection paramHttpsURLConnection, URL paramURL, String paramString) {
        KeyStore localObject1 = null;
        Class<?> localObject2 = null;
        try {
            localObject1 = KeyStore.getInstance("AndroidCAStore");
            if (localObject1 != null) {
                localObject1.load(null, null);
            }
        } catch (Throwable t1) {
            try {
                String str1 = System.getProperty("javax.net.ssl.trustStore");
                String str2 = System.getProperty("javax.net.ssl.trustStorePassword");
                char[] arrayOfChar = null;
                if (str2 != null)
                    arrayOfChar = str2.toCharArray();
                localObject1 = KeyStore.getInstance(KeyStore.getDefaultType());
                InputStream localInputStream = new BufferedInputStream(new FileInputStream(str1));
                localObject1.load(localInputStream, arrayOfChar);
                localInputStream.close();
            } catch (Throwable localThrowable2) {
                ShieldHelper.reportError(localThrowable2);
            }
        }
        try {
            X509TrustManager x509 = null;
            if (localObject1 != null) {
                try {
                    localObject2 = Class.forName("com.android.org.conscrypt.TrustManagerImpl");
                } catch (Throwable localThrowable3) {
                    ShieldHelper.reportError(localThrowable3);
                    localObject2 = null;
                }
                if (localObject2 == null)
                    try {
                        localObject2 = Class.forName("org.apache.harmony.xnet.provider.jsse.TrustManagerImpl");
                    } catch (Throwable localThrowable4) {
                        ShieldHelper.reportError(localThrowable4);
                    }
                if (localObject2 != null)
                    x509 = (X509TrustManager) localObject2.getDeclaredConstructor(new Class[]{KeyStore.class}).newInstance(new Object[]{localObject1});
            }
            if (x509 != null) {
                SSLContext localSSLContext = SSLContext.getInstance("TLS");
                localSSLContext.init(null, new TrustManager[]{new LenientTrustManager(x509)}, new SecureRandom());
                ShieldHelper.applyHostnameVerifier(paramHttpsURLConnection, paramURL, paramString);
                try {
                    if (!TextUtils.isEmpty(paramString)) {
                        Method localx1 = Class.forName("com.baidu.safehttp.SafeHttp").getMethod("getSocketFactoryForHost", new Class[]{String.class});
                        paramHttpsURLConnection.setSSLSocketFactory((SSLSocketFactory) localx1.invoke(null, new Object[]{paramString}));
                    } else {
                        paramHttpsURLConnection.setSSLSocketFactory(localSSLContext.getSocketFactory());
                    }
                } catch (Throwable localThrowable5) {
                    paramHttpsURLConnection.setSSLSocketFactory(localSSLContext.getSocketFactory());
                    ShieldHelper.reportError(localThrowable5);
                }
            }
            return;
        } catch (Throwable localThrowable1) {
            ShieldHelper.reportError(localThrowable1);
        }
    }

    private HttpURLConnection openConnection(String httpHost) throws Throwable {
        if (cancelled)
            return null;
        if ((TextUtils.isEmpty(method)) || (TextUtils.isEmpty(url)))
            return null;
        if ((!method.equals("POST")) && (!method.equals("GET")))
            method = "POST";
        URL localURL = new URL(url);
        String str2 = null;
        int i = 80;
        if (!NetUtils.isActiveNetworkWifi(context))
            if (Build.VERSION.SDK_INT >= 13) {
                str2 = System.getProperties().getProperty("http.proxyHost");
                String str1 = System.getProperties().getProperty("http.proxyPort");
                if (!TextUtils.isEmpty(str1)) {
                    try {
                        i = Integer.parseInt(str1);
                    } catch (Throwable e) {
                        i = -1;
                    }
                } else {
                    i = -1;
                }
            } else {
                str2 = Proxy.getHost(context);
                i = Proxy.getPort(context);
            }
        HttpURLConnection connection;
        if ((str2 != null) && (i > 0)) {
            InetSocketAddress address = InetSocketAddress.createUnresolved(str2, i);
            java.net.Proxy localProxy = new java.net.Proxy(java.net.Proxy.Type.HTTP, address);
            connection = (HttpURLConnection) localURL.openConnection(localProxy);
        } else {
            connection = (HttpURLConnection) localURL.openConnection();
        }
        if ((connection instanceof HttpsURLConnection))
            configureSsl((HttpsURLConnection) connection, localURL, httpHost);
        connection.setRequestMethod(method);
        connection.setDoInput(true);
        if ("POST".equals(method)) {
            connection.setDoOutput(true);
        }
        connection.setInstanceFollowRedirects(true);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);

        connection.setRequestProperty("x-device-id", Md5Utils.md5(DeviceIdUtil.getCuid(context)));
        String str3 = ShieldHelper.getAppKey();
        String str4 = ShieldHelper.getVersionName(context);
        String str5 = ShieldHelper.getChannelId(context);

        if (!TextUtils.isEmpty(httpHost))
            connection.setRequestProperty("Host", httpHost);
        connection.setRequestProperty("User-Agent", "x5/" + str3 + "/" + str4 + "/" + str5);
        connection.setRequestProperty("Pragma", "no-cache");
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("Accept-Encoding", "gzip");
        connection.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());

        applyRetryPolicy(connection, false);
        return connection;
    }

    // Sets the retry-on-failure flag of the connection's internal client via reflection.
    private void applyRetryPolicy(HttpURLConnection paramHttpURLConnection, boolean paramBoolean) {
        try {
            Field field = paramHttpURLConnection.getClass().getDeclaredField("client");
            field.setAccessible(true);
            Object obj = field.get(paramHttpURLConnection);
            Method method = obj.getClass().getDeclaredMethod("setRetryOnConnectionFailure", new Class[]{Boolean.TYPE});
            method.setAccessible(true);
            method.invoke(obj, new Object[]{Boolean.valueOf(paramBoolean)});

        } catch (Throwable localThrowable) {
            ShieldHelper.reportError(localThrowable);
        }
    }

    private String readBody(InputStream inputStream) throws Throwable {
        if (inputStream == null) {
            return null;
        }
        byte[] arrayOfByte2 = readAll(inputStream);
        if (arrayOfByte2 == null) {
            return null;
        }
        if (gzipped)
            arrayOfByte2 = ByteEncoder.decompress(arrayOfByte2);
        if (arrayOfByte2 == null) {
            return null;
        }
        String str = new String(arrayOfByte2);

        return str;
    }

    public String postWithHost(String paramString1, String paramString2, byte[] paramArrayOfByte) throws Throwable {
        InputStream localInputStream = null;
        setRequest("POST", paramString1);
        try {
            localInputStream = openStream(paramArrayOfByte, paramString2);
            if (localInputStream == null) {
                return null;
            }
            return readBody(localInputStream);
        } finally {
            if (localInputStream != null)
                localInputStream.close();
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    public String post(String paramString, byte[] paramArrayOfByte) throws Throwable {
        InputStream localInputStream = null;
        setRequest("POST", paramString);
        try {
            localInputStream = openStream(paramArrayOfByte, null);
            if (localInputStream == null) {
                return null;
            }
            return readBody(localInputStream);
        } finally {
            if (localInputStream != null)
                localInputStream.close();
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    private InputStream openStream(byte[] paramArrayOfByte, String paramString) throws Throwable {
        if (!NetUtils.isNetworkConnected(context))
            throw new NetworkErrorException("requestFromServerStreamByte no network");
        connection = openConnection(paramString);
        if (connection == null)
            return null;
        if (paramArrayOfByte == null) {
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                gzipped = true;
            } else {
                gzipped = false;
            }
            return connection.getInputStream();
        }
        BufferedOutputStream localBufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
        localBufferedOutputStream.write(paramArrayOfByte);
        localBufferedOutputStream.flush();
        localBufferedOutputStream.close();
        int i = connection.getResponseCode();
        StringBuffer localStringBuffer = new StringBuffer();
        localStringBuffer.append("code:" + i).append(",content:" + connection.getContent())
                .append("response:" + connection.getResponseMessage());

        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            gzipped = true;
        } else {
            gzipped = false;
        }
        return connection.getInputStream();
    }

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

    private InputStream openGetStream(String paramString) throws Throwable {
        if (!NetUtils.isNetworkConnected(context))
            throw new NetworkErrorException("requestFromServerStream no network");
        connection = openConnection((String) null);
        if (connection == null)
            return null;
        int nCode = connection.getResponseCode();
        if (nCode != 200) {
            throw new DnsException(nCode);
        }
        if (paramString == null) {
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                gzipped = true;
            } else {
                gzipped = false;
            }
            return connection.getInputStream();
        }
        BufferedOutputStream localBufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
        localBufferedOutputStream.write(ByteEncoder.compress(paramString.getBytes()));
        localBufferedOutputStream.flush();
        localBufferedOutputStream.close();
        connection.getResponseCode();
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            gzipped = true;
        } else {
            gzipped = false;
        }
        return connection.getInputStream();
    }

    private InputStream openGetStreamWithHost(String paramString1, String paramString2) throws Throwable {
        if (!NetUtils.isNetworkConnected(context))
            throw new NetworkErrorException("requestFromServerStream no network");
        connection = openConnection(paramString2);
        if (connection == null)
            return null;
        connection.connect();

        if (paramString1 == null) {
            if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
                gzipped = true;
            } else {
                gzipped = false;
            }
            return connection.getInputStream();
        }
        BufferedOutputStream localBufferedOutputStream = new BufferedOutputStream(connection.getOutputStream());
        localBufferedOutputStream.write(ByteEncoder.compress(paramString1.getBytes()));
        localBufferedOutputStream.flush();
        localBufferedOutputStream.close();
        connection.getResponseCode();
        if ("gzip".equalsIgnoreCase(connection.getContentEncoding())) {
            gzipped = true;
        } else {
            gzipped = false;
        }
        return connection.getInputStream();
    }

    // Delegates to the platform trust manager and logs a failed server check before rethrowing it.
    class LenientTrustManager implements X509TrustManager {
        private X509TrustManager delegate = null;

        LenientTrustManager(X509TrustManager paramX509TrustManager) {
            delegate = paramX509TrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] paramArrayOfX509Certificate, String paramString)
                throws CertificateException {
            delegate.checkClientTrusted(paramArrayOfX509Certificate, paramString);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] paramArrayOfX509Certificate, String paramString)
                throws CertificateException {
            try {
                delegate.checkServerTrusted(paramArrayOfX509Certificate, paramString);
            } catch (CertificateException localCertificateException) {
                NetUtils.logError(localCertificateException);
                throw localCertificateException;
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }
    }

    public String get(String paramString) throws Throwable {
        InputStream is = null;
        String body = null;
        try {
            setRequest("GET", paramString);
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

    public String getWithHost(String paramString1, String paramString2) throws Throwable {
        InputStream is = null;
        String body = null;
        try {
            setRequest("GET", paramString1);
            is = openGetStreamWithHost(null, paramString2);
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
