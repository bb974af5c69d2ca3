/*
 * Offers public methods whose names and parameter types match those the engine EngineImpl invokes,
 * plus the Context constructor that PluginProxy's loader needs. It keeps the verification keys in
 * static fields and writes the package name and version into MyApplication. Lookups are delegated
 * to the DnsResolver singleton, while the set of known domains is persisted in DnsPrefs. Periodic
 * work is registered through ShieldHelper and AlarmScheduler. The actions in the receiver filter
 * drive that work later.
 */
package com.baidu.tvshield.x5;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.baidu.tvshield.ac.FI;
import com.baidu.tvshield.x5.cache.DnsCache;
import com.baidu.tvshield.x5.device.AlarmScheduler;
import com.baidu.tvshield.x5.device.DnsHelper;
import com.baidu.tvshield.x5.device.DnsPrefs;
import com.baidu.tvshield.x5.device.DnsResolver;
import com.baidu.tvshield.x5.device.NetUtils;
import com.baidu.tvshield.x5.device.ShieldHelper;
import com.baidu.tvshield.x5.receiver.ReceiverWork;
import com.baidu.tvshield.x5.receiver.WorkReceiver;
import com.baidu.tvshield.x5.service.ServiceWork;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class EngineImpl {

    /**
     * setSecurityVerifyInfo writes these static fields, so every instance shares them.
     */
    public static String sAppkey;
    public static String sSecKey;

    private Context mContext;
    private static EngineImpl sInstance;

    private DnsResolver mHttpDns;

    private IntentFilter mNetChangeFilter;

    private EngineImpl(Context context) {
        mContext = context;
        mHttpDns = DnsResolver.getInstance(context);
    }

    public static synchronized EngineImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EngineImpl(context);
        }
        return sInstance;
    }

    public void setSecurityVerifyInfo(String appKey, String secKey) {
        sAppkey = appKey;
        sSecKey = secKey;
    }

    /**
     * A null or empty argument keeps the previous static value.
     */
    public void setPkgNameVersion(String packageName, String versionName) {
        if (!TextUtils.isEmpty(packageName)) {
            MyApplication.packageName = packageName;
        }
        if (!TextUtils.isEmpty(versionName)) {
            MyApplication.versionName = versionName;
        }
    }

    /**
     * The arguments are unused. The first call registers the receiver of the connectivity
     * broadcast and the alarms. On Wi-Fi, an SSID that differs from the stored snapshot clears
     * type-1 DNS cache records. Always returns true.
     */
    public synchronized boolean init(int period, boolean override) {
        // The null check registers the receiver only once per instance, and since the class is a
        // singleton, once per process.
        if (mNetChangeFilter == null) {
            mNetChangeFilter = new IntentFilter(ReceiverWork.NETCHANGED_ACTION);
            for (String action : new String[] {ServiceWork.ACTION_HALF_HOUR, ServiceWork.ACTION_ONE_HOUR,
                    ServiceWork.ACTION_DAILY, ServiceWork.ACTION_QUERY_DOMAIN, ServiceWork.ACTION_HANDLE_DNS_CHECK,
                    ServiceWork.ACTION_HANDLE_DETECT}) {
                mNetChangeFilter.addAction(action);
            }
            // The RECEIVER_NOT_EXPORTED flag exists from API 33 and stops other apps from
            // delivering these actions to the receiver.
            if (Build.VERSION.SDK_INT >= 33) {
                mContext.registerReceiver(new WorkReceiver(), mNetChangeFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                mContext.registerReceiver(new WorkReceiver(), mNetChangeFilter);
            }
        }
        ShieldHelper.scheduleWorks(mContext);
        DnsPrefs prefs = new DnsPrefs(mContext);
        WifiManager wifiMgr = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
        if (NetUtils.getNetworkType(mContext) == ConnectivityManager.TYPE_WIFI) {
            String curWifi = wifiInfo.getSSID();
            String oldWifi = prefs.getWifiSnapshot();
            // An empty SSID is neither stored nor allowed to clear the cache, and the same SSID as
            // the snapshot changes nothing.
            if (!TextUtils.isEmpty(curWifi) && !curWifi.equals(oldWifi)) {
                prefs.setWifiSnapshot(curWifi);
                DnsCache cache = DnsCache.getInstance(mContext);
                cache.deleteType1Records();
            }
        }
        ShieldHelper.reportStartup(mContext);
        return true;
    }

    public void unload() {
        // Each call gives AlarmScheduler an action, a handler name, an interval in milliseconds
        // and a request code: 1800000 ms is 30 minutes, 3600000 ms is one hour and 86400000 ms is
        // one day.
        AlarmScheduler.setRepeatingWork(mContext, ServiceWork.ACTION_HALF_HOUR, "handleHalfHourWork",
                1800000L,
                0x0B, true);
        AlarmScheduler.setRepeatingWork(mContext, ServiceWork.ACTION_ONE_HOUR, "handleOneHourWork",
                3600000L,
                0x0C, true);
        AlarmScheduler.setRepeatingWork(mContext, ServiceWork.ACTION_DAILY, "handleDailyWork",
                86400000L,
                0x0D, true);
        DnsPrefs prefs = new DnsPrefs(mContext);
        // The expiry is in minutes and multiplying by 60000L makes it milliseconds in long
        // arithmetic; for example, 10 becomes 600000.
        AlarmScheduler.setRepeatingWork(mContext, ServiceWork.ACTION_HANDLE_DNS_CHECK, "handleDnsCheckWork",
                prefs.getDnsCacheExpire() * 60000L,
                0x16, true);
    }

    /**
     * The busy flag is recorded through FI.sp under the current MyApplication.packageName, so
     * setPkgNameVersion should run first for the right name to be used.
     */
    public void setBusy(boolean busyStatus) {
        try {
            Class<?> clazz = Class.forName("com.baidu.tvshield.ac.F");
            Method getInstance = clazz.getDeclaredMethod("getInstance");
            Object instance = getInstance.invoke(clazz);
            ((FI) instance).sp(MyApplication.packageName, busyStatus);
        } catch (Throwable t) {
            NetUtils.logError(t);
        }
    }

    public Pair<Integer, String[]> getIPsByDomain(String domain) {
        // IP literals and invalid domains are still resolved below but are not added to the stored
        // list.
        if (NetUtils.isValidDomain(domain) && !NetUtils.isIpAddress(domain)) {
            DnsPrefs prefs = new DnsPrefs(mContext);
            String[] dns = prefs.getDomainList();
            List<String> list = new ArrayList<String>();
            if (dns != null && dns.length > 0) {
                list.addAll(Arrays.asList(dns));
            }
            // For example, with stored [a.com], a query for b.com stores [a.com, b.com], while a
            // repeat query for a.com writes nothing.
            if (!list.contains(domain)) {
                list.add(domain);
                prefs.setDomainList(list.toArray(new String[list.size()]));
            }
        }

        return mHttpDns.resolve(domain, 0, null);
    }

    public Pair<Integer, Map<String, String>> getIPsUrlByDomainUrl(String url) {
        return mHttpDns.resolveUrl(url);
    }

    public synchronized void setDomainList(List<String> domains) {
        try {
            List<String> list = new ArrayList<String>();
            // A null list throws NullPointerException here, and the catch below only logs it.
            for (String domain : domains) {
                if (NetUtils.isValidDomain(domain) && !NetUtils.isIpAddress(domain)) {
                    list.add(domain);
                }
            }
            // When every entry is rejected, the stored list stays as it was and no refresh starts.
            if (list.size() <= 0) {
                return;
            }
            String[] array = list.toArray(new String[list.size()]);
            DnsPrefs prefs = new DnsPrefs(mContext);
            // This replaces the stored list, unlike getIPsByDomain, which appends to it.
            prefs.setDomainList(array);
            // The refresh runs on its own thread, so the caller does not wait for the lookups.
            Thread task = new Thread(new Runnable() {
                @Override
                public void run() {
                    mHttpDns.refreshDnsCache();
                }
            });
            task.start();
        } catch (Throwable t) {
            NetUtils.logError(t);
        }
    }

    public void setRunStatus(int status) {

    }

    public int getDnsIPStatus() {
        return DnsHelper.resolveAndReport(mContext);
    }
}
