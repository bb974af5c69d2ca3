/*
 * Builds signed request URLs for a configuration server and fetches form-parameter maps for three
 * DNS endpoints. Every URL is the cached base URL plus a path, then the app key, a timestamp in
 * Unix seconds and a signature computed from the app key, secret key and that timestamp. Endpoints
 * that take a session key get it encrypted, Base64-encoded and URL-encoded by encodeSkey. The
 * fetch methods pass a signed URL to DnsResolver and return its map only when the pair's status is
 * positive.
 */
package com.baidu.tvshield.x5.dns2;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import com.baidu.tvshield.x5.device.AesCipher2;
import com.baidu.tvshield.x5.device.DeviceIdUtil;
import com.baidu.tvshield.x5.device.DnsResolver;
import com.baidu.tvshield.x5.device.Md5Utils;
import com.baidu.tvshield.x5.device.NetUtils;
import com.baidu.tvshield.x5.device.ShieldHelper;

import java.net.URLEncoder;
import java.util.Map;

public class ConfigRequester {
    /**
     * Starts empty and is filled by getBaseUrl only with a non-empty stored value, so while
     * nothing is stored every call reloads and URLs begin directly with the path.
     */
    private String baseUrl = "";
    private Context context;

    private ConfigRequester(Context context) {
        this.context = context;
    }

    /**
     * Despite the lock, each call returns a new instance, so the cached base URL is not shared
     * between callers.
     */
    public static synchronized ConfigRequester create(Context context) {
        return new ConfigRequester(context);
    }

    private String getBaseUrl() {
        if (!TextUtils.isEmpty(this.baseUrl)) {
            return this.baseUrl;
        }
        String s = ShieldHelper.loadStoredConfig(this.context);
        if (!TextUtils.isEmpty(s)) {
            this.baseUrl = s;
        }
        return this.baseUrl;
    }

    public String buildConfUrl() {
        String appKey = ShieldHelper.getAppKey();
        String secKey = ShieldHelper.getSecKey();
        // Milliseconds are truncated to whole seconds, e.g. 1700000000999 becomes 1700000000.
        long timestamp = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder();
        String signature;
        try {
            signature = ShieldHelper.computeSignature(appKey, secKey, timestamp);
        } catch (Throwable e) {
            NetUtils.logError(e);
            // A signing failure does not abort the URL; the sign parameter is sent empty.
            signature = "";
        }
        // Result has the form base + "plugin/v1/conf/x5?appkey=K&timestamp=T&sign=S", with no skey
        // parameter.
        return sb.append(getBaseUrl()).append("plugin/v1/conf/x5").append("?").append("appkey=").append(appKey).append("&").append("timestamp=").append(timestamp).append("&").append("sign=").append(signature).toString();
    }

    public String buildSignedUrl(Context context, String path, String skey) {
        String appKey = ShieldHelper.getAppKey();
        String secKey = ShieldHelper.getSecKey();
        long timestamp = System.currentTimeMillis() / 1000;
        String signature;
        try {
            signature = ShieldHelper.computeSignature(appKey, secKey, timestamp);
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
            signature = "";
        }
        // The path is appended directly after the base URL, so the stored base must end with a
        // slash for a well-formed URL.
        return getBaseUrl() + path + "?appkey=" + appKey + "&timestamp=" + timestamp + "&sign=" + signature + "&skey=" + encodeSkey(skey);
    }

    public Map<String, String> fetchDomainMap(String skey) {
        String url = buildSignedUrl(this.context, "dns/v1/domains", skey);
        Pair<Integer, Map<String, String>> result = DnsResolver.getInstance(this.context).resolveUrl(url);
        // Any status of zero or below yields null, which callers treat as "no parameters".
        if (result.first > 0) {
            return result.second;
        }
        return null;
    }

    public Map<String, String> fetchCheckMap(String skey) {
        String url = buildSignedUrl(this.context, "dns/v1/check", skey);
        Pair<Integer, Map<String, String>> result = DnsResolver.getInstance(this.context).resolveUrl(url);
        if (result.first > 0) {
            return result.second;
        }
        return null;
    }

    public Map<String, String> fetchDetectConfig(String skey) {
        String url = buildSignedUrl(this.context, "dns/v1/detectcfg", skey);
        Pair<Integer, Map<String, String>> result = DnsResolver.getInstance(this.context).resolveUrl(url);
        if (result.first > 0) {
            return result.second;
        }
        return null;
    }

    public String buildSettingsUrl(String skey) {
        String appKey = ShieldHelper.getAppKey();
        String secKey = ShieldHelper.getSecKey();
        long timestamp = System.currentTimeMillis() / 1000;
        StringBuilder sb = new StringBuilder();
        String signature;
        try {
            signature = ShieldHelper.computeSignature(appKey, secKey, timestamp);
        } catch (Throwable e) {
            NetUtils.logError(e);
            signature = "";
        }
        // Same layout as the conf URL, with an extra skey parameter at the end.
        return sb.append(getBaseUrl()).append("plugin/v1/settings").append("?").append("appkey=").append(appKey).append("&").append("timestamp=").append(timestamp).append("&").append("sign=").append(signature).append("&").append("skey=").append(encodeSkey(skey)).toString();
    }

    public String encodeSkey(String skey) {
        // The key is the MD5 of the device id, the same value the loader uses to decrypt server
        // replies; a null skey throws at getBytes.
        String md5 = Md5Utils.md5(DeviceIdUtil.getCuid(this.context));
        byte[] encrypted = AesCipher2.encryptWithKey(skey.getBytes(), md5.getBytes());
        // Base64.DEFAULT wraps lines with newlines, which URLEncoder then escapes along with "+",
        // "/" and "=".
        String base64 = Base64.encodeToString(encrypted, Base64.DEFAULT);
        return URLEncoder.encode(base64);
    }
}
