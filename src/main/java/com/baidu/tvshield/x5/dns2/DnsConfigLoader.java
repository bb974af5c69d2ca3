/*
 * Pulls DNS policies, settings, domain lists, check results and detection configuration from a
 * server, and writes what it receives into DnsPrefs and repeating alarms. Most calls take a fresh
 * NetUtils.randomString(16) value as session key: ConfigRequester sends it encrypted, and it also
 * serves as the AES key for any outgoing body, which is ByteEncoder-encoded first. Replies are
 * decrypted in two steps: the reply's "skey" is decrypted with the MD5 of the device id, and the
 * result is the AES key for the payload. Errors are reported and turned into null or negative
 * status codes instead of being thrown. The static detectScheduled flag is shared by all instances
 * and decides when the detect alarm is re-armed.
 */
package com.baidu.tvshield.x5.dns2;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.tvshield.x5.device.AesCipher2;
import com.baidu.tvshield.x5.device.AlarmScheduler;
import com.baidu.tvshield.x5.device.ByteEncoder;
import com.baidu.tvshield.x5.device.DeviceIdUtil;
import com.baidu.tvshield.x5.device.DnsPrefs;
import com.baidu.tvshield.x5.device.Md5Utils;
import com.baidu.tvshield.x5.device.NetUtils;
import com.baidu.tvshield.x5.device.ShieldHelper;
import com.baidu.tvshield.x5.dns.DnsPolicy;
import com.baidu.tvshield.x5.network.DnsResult;
import com.baidu.tvshield.x5.network.ReportData;
import com.baidu.tvshield.x5.service.ServiceWork;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DnsConfigLoader extends BaseRequest {
    /**
     * Starts true and is reset to true whenever detection is enabled or its interval is not
     * positive; it is cleared after a one-time re-arm in the disabled, unchanged-interval case.
     */
    private static boolean detectScheduled = true;
    private ConfigRequester requester;

    public DnsConfigLoader(Context context, Handler handler) {
        super(context, handler);
        this.context = context;
        // Used only by fetchConfigList; the other methods create their own requester through
        // ConfigRequester.create.
        this.requester = ConfigRequester.create(this.context);
    }

    // The session key in "skey" is decrypted with the MD5 of the device id, then used for "data".
    private String decryptPayload(Context context, String payload) throws Throwable {
        JSONObject json = new JSONObject(payload);
        String skey = json.optString("skey");
        String data = json.optString("data");
        // Returns null when either field is missing; malformed JSON or a failed decryption throws,
        // and callers catch it.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(skey)) {
            return null;
        }
        byte[] keyBytes = Md5Utils.md5(DeviceIdUtil.getCuid(context)).getBytes();
        byte[] derivedKey = AesCipher2.decryptWithKey(
            Base64.decode(skey, Base64.DEFAULT),
            keyBytes
        );
        byte[] raw = Base64.decode(data, Base64.DEFAULT);
        return new String(AesCipher2.decrypt(raw, derivedKey));
    }

    /**
     * Returns null for an empty URL, an empty reply, an undecryptable reply or any parse error,
     * and otherwise a possibly empty list of policies.
     */
    public List<DnsPolicy> fetchConfigList() {
        try {
            String url = this.requester.buildConfUrl();
            if (TextUtils.isEmpty(url)) {
                return null;
            }
            String responseStr = "";
            try {
                // A failed request leaves the string empty, so the method returns null below.
                responseStr = request(url);
            } catch (Throwable e) {
                NetUtils.logError(e);
            }
            if (TextUtils.isEmpty(responseStr)) {
                return null;
            }
            String decrypted = "";
            try {
                JSONObject json = new JSONObject(responseStr);
                String skey = json.optString("skey");
                decrypted = json.optString("response");
                byte[] keyBytes = Md5Utils.md5(DeviceIdUtil.getCuid(context)).getBytes();
                byte[] derivedKey = AesCipher2.decryptWithKey(
                    Base64.decode(skey.getBytes(), Base64.DEFAULT),
                    keyBytes
                );
                byte[] raw = Base64.decode(decrypted.getBytes(), Base64.DEFAULT);
                decrypted = new String(AesCipher2.decrypt(raw, derivedKey));
            } catch (Throwable e) {
                NetUtils.logError(e);
            }
            if (TextUtils.isEmpty(decrypted)) {
                return null;
            }
            JSONArray configArray = new JSONArray(decrypted);
            List<DnsPolicy> policies = new ArrayList<>();
            // An entry becomes a policy only if it has a non-zero "id", a non-empty "conf" array
            // and a non-empty "t" array; the others are skipped silently.
            for (int i = 0; i < configArray.length(); i++) {
                JSONObject entry = configArray.optJSONObject(i);
                if (entry != null) {
                    int policyId = entry.optInt("id");
                    if (policyId != 0) {
                        JSONArray hostArray = entry.optJSONArray("conf");
                        if (hostArray != null && hostArray.length() > 0) {
                            String[] hosts = new String[hostArray.length()];
                            for (int j = 0; j < hostArray.length(); j++) {
                                hosts[j] = hostArray.optString(j);
                            }
                            JSONArray timeArray = entry.optJSONArray("t");
                            if (timeArray != null && timeArray.length() > 0) {
                                int[] times = new int[timeArray.length()];
                                for (int j = 0; j < timeArray.length(); j++) {
                                    times[j] = timeArray.optInt(j);
                                }
                                // Times are sorted ascending, e.g. [30, 5, 12] becomes [5, 12,
                                // 30].
                                Arrays.sort(times);
                                long endTime = 0;
                                int expireHours = entry.optInt("e");
                                if (expireHours != 0) {
                                    // "e" is in hours and becomes an absolute end time in
                                    // milliseconds, e.g. e=2 gives now + 7,200,000; e=0 leaves
                                    // endTime at 0. The 60L forces long arithmetic.
                                    endTime = System.currentTimeMillis() + expireHours * 60L * 60 * 1000;
                                }
                                String[] dnsServers = null;
                                try {
                                    // When "dns" is missing, optJSONArray returns null and the
                                    // length call throws; the error is caught and the policy is
                                    // still added with null DNS servers.
                                    JSONArray dnsArray = entry.optJSONArray("dns");
                                    dnsServers = new String[dnsArray.length()];
                                    for (int j = 0; j < dnsArray.length(); j++) {
                                        dnsServers[j] = dnsArray.optString(j);
                                    }
                                } catch (Throwable e) {
                                    ShieldHelper.reportError(e);
                                }
                                policies.add(new DnsPolicy(policyId, times, endTime, hosts, dnsServers));
                            }
                        }
                    }
                }
            }
            return policies;
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
        return null;
    }

    public void applySettings() {
        try {
            // The same random string is sent encrypted as skey in the URL and also used directly
            // as the AES key for the request body.
            String random = NetUtils.randomString(16);
            ConfigRequester cfgRequester = ConfigRequester.create(context);
            String url = cfgRequester.buildSettingsUrl(random);
            if (TextUtils.isEmpty(url)) {
                return;
            }
            JSONObject body = new JSONObject();
            body.put("b", 100009);
            byte[] keyBytes = random.getBytes();
            byte[] raw = ByteEncoder.encode(body.toString().getBytes());
            byte[] encrypted = AesCipher2.encrypt(raw, keyBytes);
            // The reply is decrypted with the key recovered from its "skey", not with the random
            // string sent above.
            String responseStr = postWithBytes(url, encrypted);
            if (TextUtils.isEmpty(responseStr)) {
                return;
            }
            try {
                JSONObject json = new JSONObject(responseStr);
                String skey = json.optString("skey");
                String data = json.optString("response");
                byte[] derivedKey = AesCipher2.decryptWithKey(
                    Base64.decode(skey.getBytes(), Base64.DEFAULT),
                    Md5Utils.md5(DeviceIdUtil.getCuid(context)).getBytes()
                );
                byte[] decryptedBytes = Base64.decode(data.getBytes(), Base64.DEFAULT);
                String decrypted = new String(AesCipher2.decrypt(decryptedBytes, derivedKey));
                if (TextUtils.isEmpty(decrypted)) {
                    return;
                }
                JSONObject result = new JSONObject(decrypted);
                if (result != null) {
                    // getJSONObject and getInt throw when a field is missing, and both counts are
                    // read before either is saved, so a missing "t2", "w" or "g" leaves both prefs
                    // unchanged.
                    JSONObject pingObj = result.getJSONObject("t2");
                    if (pingObj != null) {
                        int wifiPing = pingObj.getInt("w");
                        int mobilePing = pingObj.getInt("g");
                        DnsPrefs prefs = new DnsPrefs(context);
                        prefs.setPingCountWifi(wifiPing);
                        prefs.setPingCount3g(mobilePing);
                    }
                }
            } catch (Throwable e) {
                ShieldHelper.reportError(e);
            }
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
    }

    /**
     * Returns the server's domain list with duplicates and empty entries removed, or null when
     * there are no parameters, no reply, nothing decrypted or no domains.
     */
    public List<String> fetchDomains(Context context) {
        try {
            String randomSkey = NetUtils.randomString(16);
            Map<String, String> eParams = ConfigRequester.create(context).fetchDomainMap(randomSkey);
            if (eParams != null && eParams.size() > 0) {
                String resultStr = null;
                // The pre-decrement loop runs with 2, 1 and 0, giving three attempts; after two
                // socket timeouts the timeout has grown from 20000 to 40000 ms.
                int retryTimes = 3;
                int timeout = 20000;
                // Up to three attempts; a socket timeout raises the timeout, other non-IO errors stop retrying.
                while (--retryTimes >= 0) {
                    try {
                        setTimeout(timeout);
                        setReadTimeout(timeout);
                        resultStr = postForm(eParams);
                        // An interrupt is checked even after a successful post, so a cancelled
                        // caller gets null rather than a result.
                        if (Thread.currentThread().isInterrupted()) {
                            return null;
                        }
                        break;
                    } catch (Throwable e) {
                        ShieldHelper.reportError(e);
                        if (e instanceof SocketTimeoutException) {
                            timeout += 10000;
                            if (Thread.currentThread().isInterrupted()) {
                                return null;
                            }
                        } else if (e instanceof IOException) {
                            if (Thread.currentThread().isInterrupted()) {
                                return null;
                            }
                        } else {
                            if (Thread.currentThread().isInterrupted()) {
                                return null;
                            }
                            break;
                        }
                    }
                }
                // When all three attempts fail, resultStr is still null here.
                if (TextUtils.isEmpty(resultStr)) {
                    return null;
                }
                String decrypted = decryptPayload(context, resultStr);
                if (TextUtils.isEmpty(decrypted)) {
                    return null;
                }
                JSONObject dataObj = new JSONObject(decrypted);
                try {
                    DnsPrefs prefs = new DnsPrefs(context);
                    // The "timeout" field replaces the stored periodic interval only when it is
                    // positive and differs; when it is missing or bad, the error is reported and
                    // parsing continues.
                    long cached = prefs.getPeriodicInterval();
                    long newVal = dataObj.getLong("timeout");
                    if (newVal > 0 && cached != newVal) {
                        prefs.setPeriodicInterval(newVal);
                    }
                } catch (Throwable e) {
                    ShieldHelper.reportError(e);
                }
                JSONArray domainArray = dataObj.getJSONArray("domains");
                if (domainArray != null && domainArray.length() > 0) {
                    List<String> domains = new ArrayList<>();
                    for (int i = 0; i < domainArray.length(); i++) {
                        String domain = domainArray.getString(i);
                        // Keeps first occurrences in order, e.g. ["a", "", "a", "b"] gives ["a",
                        // "b"].
                        if (!TextUtils.isEmpty(domain) && !domains.contains(domain)) {
                            domains.add(domain);
                        }
                    }
                    return domains;
                }
                return null;
            }
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
        }
        return null;
    }

    /**
     * Sends the encrypted message to the check endpoint, applies the returned settings to DnsPrefs
     * and alarms, and appends flagged hosts to dnsRecordJson. Returns 1 on success, 0 when nothing
     * is flagged, -2 for no parameters or no reply, -3 when interrupted, -4 when the payload is
     * empty, -5 to -7 for record or dnsip failures, and -8 for any other exception.
     */
    public int syncDnsRecords(Context context, String message,
            HashMap<String, List<String>> dnsRecordMap, JSONArray dnsRecordJson) {
        try {
            String randomSkey = NetUtils.randomString(16);
            Map<String, String> eParams = ConfigRequester.create(this.context).fetchCheckMap(randomSkey);
            if (eParams == null || eParams.size() <= 0) {
                return -2;
            }
            // A null message throws here and ends in -8.
            byte[] encodedData = ByteEncoder.encode(message.getBytes());
            byte[] keyBytes = randomSkey.getBytes();
            byte[] encryptedData = AesCipher2.encrypt(encodedData, keyBytes);
            String resultStr = null;
            int retryTimes = 3;
            int timeout = 20000;
            // Up to three attempts; a socket timeout raises the timeout, other non-IO errors stop retrying.
            while (--retryTimes >= 0) {
                try {
                    setTimeout(timeout);
                    setReadTimeout(timeout);
                    resultStr = postFormWithBytes(eParams, encryptedData);
                    if (Thread.currentThread().isInterrupted()) {
                        return -3;
                    }
                    break;
                } catch (Throwable e) {
                    ShieldHelper.reportError(e);
                    if (e instanceof SocketTimeoutException) {
                        timeout += 10000;
                        if (Thread.currentThread().isInterrupted()) {
                            return -3;
                        }
                    } else if (e instanceof IOException) {
                        if (Thread.currentThread().isInterrupted()) {
                            return -3;
                        }
                    } else {
                        if (Thread.currentThread().isInterrupted()) {
                            return -3;
                        }
                        break;
                    }
                }
            }
            if (TextUtils.isEmpty(resultStr)) {
                return -2;
            }
            String decrypted = decryptPayload(context, resultStr);
            if (TextUtils.isEmpty(decrypted)) {
                return -4;
            }
            JSONObject body = new JSONObject(decrypted);
            DnsPrefs prefs = new DnsPrefs(context);
            try {
                // Each setting below has its own try block, so a missing field skips only that
                // setting.
                int switchCount = body.getInt("matchall");
                prefs.setDnsSwitchCount(switchCount);
            } catch (Throwable e) {
                ShieldHelper.reportError(e);
            }
            try {
                long cacheTimeout = prefs.getCacheExpireMinutes();
                long newTimeout = body.getLong("timeout");
                if (newTimeout > 0 && cacheTimeout != newTimeout) {
                    prefs.setCacheExpireMinutes(newTimeout);
                }
            } catch (Throwable e) {
                ShieldHelper.reportError(e);
            }
            try {
                long currentExpire = prefs.getDnsCacheExpire();
                // A positive interval that has changed is stored in minutes and the check alarm is
                // set twice, once with each boolean flag; a zero or negative interval sets it only
                // with the true flag, using that non-positive value.
                long newExpire = body.getLong("interval");
                if (newExpire > 0) {
                    if (currentExpire != newExpire) {
                        prefs.setDnsCacheExpire(newExpire);
                        AlarmScheduler.setRepeatingWork(context, ServiceWork.ACTION_HANDLE_DNS_CHECK, "handleDnsCheckWork",
                                newExpire * 60000L, 22, true);
                        AlarmScheduler.setRepeatingWork(context, ServiceWork.ACTION_HANDLE_DNS_CHECK, "handleDnsCheckWork",
                                newExpire * 60000L, 22, false);
                    }
                } else {
                    AlarmScheduler.setRepeatingWork(context, ServiceWork.ACTION_HANDLE_DNS_CHECK, "handleDnsCheckWork",
                            newExpire * 60000L, 22, true);
                }
            } catch (Throwable e) {
                ShieldHelper.reportError(e);
            }
            try {
                JSONObject detectObj = body.getJSONObject("detect");
                if (detectObj != null) {
                    boolean enable = detectObj.getBoolean("enable");
                    int newInterval = detectObj.getInt("interval");
                    // Enabled: always re-arms with the true flag and stores a changed interval.
                    // Disabled with a positive, changed interval: stores it and re-arms with both
                    // flags. Disabled with a positive, unchanged interval: re-arms with both flags
                    // once, until detectScheduled is set again. Otherwise: re-arms with the true
                    // flag.
                    boolean oldEnable = prefs.isAutoDnsOpen();
                    int oldInterval = prefs.getAutoDnsInterval();
                    if (enable != oldEnable) {
                        prefs.setAutoDnsOpen(enable);
                    }
                    if (enable) {
                        detectScheduled = true;
                        AlarmScheduler.setRepeatingWork(context, ServiceWork.ACTION_HANDLE_DETECT, "handleDetectWork",
                                newInterval * 60000L, 21, true);
                        if (oldInterval != newInterval) {
                            prefs.setAutoDnsInterval(newInterval);
                        }
                    } else if (newInterval > 0) {
                        if (oldInterval != newInterval) {
                            prefs.setAutoDnsInterval(newInterval);
                            AlarmScheduler.setRepeatingWork(context, ServiceWork.ACTION_HANDLE_DETECT, "handleDetectWork",
                                    newInterval * 60000L, 21, true);
                            AlarmScheduler.setRepeatingWork(context, ServiceWork.ACTION_HANDLE_DETECT, "handleDetectWork",
                                    newInterval * 60000L, 21, false);
                        } else if (detectScheduled) {
                            detectScheduled = false;
                            prefs.setAutoDnsInterval(newInterval);
                            AlarmScheduler.setRepeatingWork(context, ServiceWork.ACTION_HANDLE_DETECT, "handleDetectWork",
                                    newInterval * 60000L, 21, true);
                            AlarmScheduler.setRepeatingWork(context, ServiceWork.ACTION_HANDLE_DETECT, "handleDetectWork",
                                    newInterval * 60000L, 21, false);
                        }
                    } else {
                        detectScheduled = true;
                        AlarmScheduler.setRepeatingWork(context, ServiceWork.ACTION_HANDLE_DETECT, "handleDetectWork",
                                newInterval * 60000L, 21, true);
                    }
                }
            } catch (Throwable e) {
                ShieldHelper.reportError(e);
            }
            int recordStatus;
            try {
                JSONObject recObj = body.getJSONObject("records");
                List<Integer> codes = new ArrayList<>();
                if (recObj != null && recObj.length() > 0) {
                    Iterator<String> keys = recObj.keys();
                    while (keys.hasNext()) {
                        String host = keys.next();
                        int code = recObj.getInt(host);
                        // Only codes 1 and -1 are copied out, as {"1": host, "2": code, "3": the
                        // host's list from dnsRecordMap}; every distinct code is still collected.
                        if (code == 1 || code == -1) {
                            JSONObject record = new JSONObject();
                            record.put("1", host);
                            record.put("2", code);
                            record.put("3", dnsRecordMap.get(host));
                            dnsRecordJson.put(record);
                        }
                        if (!codes.contains(code)) {
                            codes.add(code);
                        }
                    }
                }
                // 1 takes priority over -1, which takes priority over anything else, e.g. codes
                // {0, -1, 1} give 1. Records appended before an exception stay in dnsRecordJson
                // even though the status becomes -5.
                if (codes.contains(1)) {
                    recordStatus = 1;
                } else if (codes.contains(-1)) {
                    recordStatus = -1;
                } else {
                    recordStatus = 0;
                }
            } catch (Throwable e) {
                ShieldHelper.reportError(e);
                recordStatus = -5;
            }
            // A missing "dnsip" throws and returns -8.
            int dnsipCode = body.getInt("dnsip");
            // Either dnsip == 1 or recordStatus == 1 gives 1; otherwise the checks run in order
            // -6, -7, -5, then 0, e.g. dnsip 0 with recordStatus -1 gives -7.
            if (dnsipCode != 1 && recordStatus != 1) {
                if (dnsipCode == -1) {
                    return -6;
                }
                if (recordStatus == -1) {
                    return -7;
                }
                if (recordStatus == -5) {
                    return -5;
                }
                return 0;
            }
            return 1;
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
            return -8;
        }
    }

    /**
     * Unlike the other posts, this one is tried once with no retry loop. It returns null until the
     * "data" object has been read; after that, a partly filled result is returned even when later
     * sections fail.
     */
    public DnsResult fetchDnsConfig(Context context, String message) {
        DnsResult configModel = null;
        try {
            String randomSkey = NetUtils.randomString(16);
            Map<String, String> eParams = ConfigRequester.create(this.context).fetchDetectConfig(randomSkey);
            if (eParams == null || eParams.size() <= 0) {
                return null;
            }
            if (TextUtils.isEmpty(message)) {
                return null;
            }
            byte[] encodedData = ByteEncoder.encode(message.getBytes());
            byte[] keyBytes = randomSkey.getBytes();
            byte[] encryptedData = AesCipher2.encrypt(encodedData, keyBytes);
            String resultStr = null;
            try {
                resultStr = postFormWithBytes(eParams, encryptedData);
            } catch (Throwable e) {
                ShieldHelper.reportError(e);
            }
            if (TextUtils.isEmpty(resultStr)) {
                return null;
            }
            String decrypted = decryptPayload(context, resultStr);
            if (TextUtils.isEmpty(decrypted)) {
                return null;
            }
            JSONObject body = new JSONObject(decrypted);
            JSONObject dataObj = body.getJSONObject("data");
            configModel = new DnsResult();
            configModel.id = dataObj.optString("id");
            configModel.expireTime = dataObj.optInt("expireTime");
            // The boolean "auto" is stored as 1 or 0.
            configModel.autoEnabled = dataObj.optBoolean("auto") ? 1 : 0;
            configModel.interval = dataObj.optInt("interval");
            configModel.httpLimit = dataObj.optInt("httpLimit");
            try {
                JSONObject domainObj = dataObj.getJSONObject("domain");
                Iterator<String> keys = domainObj.keys();
                List<ReportData> domainList = new ArrayList<>();
                while (keys.hasNext()) {
                    ReportData domainModel = new ReportData();
                    domainModel.key = keys.next();
                    JSONObject valueObj = domainObj.getJSONObject(domainModel.key);
                    domainModel.value = valueObj.optString("urlPath");
                    domainModel.addresses = NetUtils.fromJsonArray(valueObj.getJSONArray("ips"));
                    domainList.add(domainModel);
                }
                configModel.domains = domainList;
            } catch (Throwable e2) {
                ShieldHelper.reportError(e2);
            }
            try {
                JSONObject headerObj = dataObj.getJSONObject("header");
                Iterator<String> keys = headerObj.keys();
                Map<String, String> headerMap = new HashMap<>();
                while (keys.hasNext()) {
                    String headerKey = keys.next();
                    headerMap.put(headerKey, headerObj.optString(headerKey));
                }
                configModel.headers = headerMap;
            } catch (Throwable e3) {
                ShieldHelper.reportError(e3);
            }
            try {
                configModel.protocol = dataObj.optInt("protocol");
                configModel.pageType = dataObj.optInt("pageType");
                configModel.redirectLimit = dataObj.optInt("redirectLimit");
                String detectNet = dataObj.optString("detectNet");
                if (!TextUtils.isEmpty(detectNet)) {
                    // The first two characters are dropped and the rest is read as hex, e.g.
                    // "0x0a" gives 10; when the field is missing or empty, 31 is used.
                    configModel.detectNet = Integer.parseInt(detectNet.substring(2), 16);
                } else {
                    configModel.detectNet = 31;
                }
                configModel.sizeLimit = dataObj.optInt("sizeLimit");
                configModel.retry = dataObj.optInt("retry");
                configModel.retryWait = dataObj.optInt("retryWait");
            } catch (Throwable e4) {
                ShieldHelper.reportError(e4);
                // A failure in this block returns early, so publicDNS, pingTimes and wifiOpt stay
                // unset.
                return configModel;
            }
            try {
                JSONArray dnsArray = dataObj.getJSONArray("publicDNS");
                // publicDns is assigned only for a non-empty array; otherwise it keeps its
                // default.
                if (dnsArray != null && dnsArray.length() > 0) {
                    String[] dnsServers = new String[dnsArray.length()];
                    for (int i = 0; i < dnsArray.length(); i++) {
                        dnsServers[i] = dnsArray.optString(i);
                    }
                    configModel.publicDns = dnsServers;
                }
            } catch (Throwable e5) {
                ShieldHelper.reportError(e5);
            }
            try {
                configModel.pingTimes = dataObj.optInt("pingTimes");
                configModel.wifiOpt = dataObj.optInt("wifiOpt");
            } catch (Throwable e6) {
                ShieldHelper.reportError(e6);
            }
        } catch (Throwable e7) {
            ShieldHelper.reportError(e7);
        }
        return configModel;
    }
}
