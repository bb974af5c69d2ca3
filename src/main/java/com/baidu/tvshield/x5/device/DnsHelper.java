package com.baidu.tvshield.x5.device;

import android.content.Context;

import com.baidu.tvshield.x5.cache.DnsCache;
import com.baidu.tvshield.x5.dns.DnsPolicy;
import com.baidu.tvshield.x5.dns2.DnsConfigLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The DNS-record works: the system resolver's answers for the stored domains, the DNS check
 * against the config server, and the domain list the server gives.
 */
public class DnsHelper {

    /**
     * Stores what the system resolver gives for each stored domain, under the current network type.
     */
    public static void refreshDnsRecords(Context context) {
        String[] domains = new DnsPrefs(context).getDomainList();
        if (domains == null) {
            return;
        }
        int type = NetUtils.getNetworkType(context);
        DnsCache cache = DnsCache.getInstance(context);
        for (String domain : domains) {
            List<String> ips = DnsUtils.resolveHostAddresses(domain);
            if (ips != null) {
                cache.saveIps(domain, ips, type);
            }
        }
    }

    public static void resolveInBackground(final Context context) {
        new Thread() {
            public void run() {
                try {
                    refreshDnsRecords(context);
                } catch (Throwable t) {
                    ShieldHelper.reportError(t);
                }
            }
        }.start();
    }

    /**
     * The DNS check: the stored records of the current network type go to the config server, the
     * outcome is reported, and its status returned.
     */
    public static int resolveAndReport(Context context) {
        long start = System.currentTimeMillis();
        int type = NetUtils.getNetworkType(context);
        HashMap<String, List<String>> records = DnsCache.getInstance(context).queryIpsByType(type);
        JSONObject message = new JSONObject();
        JSONArray recordJson = new JSONArray();
        try {
            for (Map.Entry<String, List<String>> entry : records.entrySet()) {
                message.put(entry.getKey(), NetUtils.listToJsonArray(entry.getValue()));
            }
        } catch (Throwable t) {
            ShieldHelper.reportError(t);
        }
        int status = new DnsConfigLoader(context, null).syncDnsRecords(context, message.toString(), records,
                recordJson);
        ShieldHelper.sendTimedArrayReport(context, "1005105", start, status, type, recordJson, null,
                System.currentTimeMillis());
        return status;
    }

    public static void flushDnsCache(Context context) {
        DnsCache cache = DnsCache.getInstance(context);
        cache.deleteExpiredTemplates();
        cache.deleteExpiredRecords();
    }

    /**
     * True when the current hour of the day is one of the policy's hours.
     */
    public static boolean hasRecentResolve(DnsPolicy policy) {
        if (policy.times == null) {
            return false;
        }
        long now = System.currentTimeMillis();
        for (int hour : policy.times) {
            long start = ShieldHelper.getHourTimestamp(hour);
            if (now >= start && now < start + 60 * 60 * 1000L) {
                return true;
            }
        }
        return false;
    }

    /** The stored time of the next domain query, -1 when none is stored. */
    public static long nextRefreshTime(Context context) {
        return new DnsPrefs(context).getNextDnsTime();
    }

    /**
     * The query-domain work: the server's domain list replaces the stored one, then the server's
     * settings are applied.
     */
    public static void updateDomainList(Context context) {
        DnsConfigLoader loader = new DnsConfigLoader(context, null);
        List<String> domains = loader.fetchDomains(context);
        if (domains != null && domains.size() > 0) {
            new DnsPrefs(context).setDomainList(domains.toArray(new String[domains.size()]));
        }
        loader.applySettings();
    }
}
