/*
 * Resolves host names to IP addresses in layers: a process-local cache keyed "host:networkType",
 * then a disk cache, then up to three threads that fill one shared DnsResult while the calling
 * thread waits up to 15 s on this singleton's monitor. One thread queries the resolver servers
 * through ResolverClient, one uses the platform resolver, and one asks each given DNS server
 * through PingRunner when servers are passed in. The first two threads wake the caller through
 * notifyWaiters, and resolve prefers the server answer over the system one. refreshDnsCache
 * re-queries the domains that resolveUrl stores in DnsPrefs and refreshes both caches. The class
 * also sends JSON reports comparing server and system answers, and bumps a DnsPrefs counter for
 * each outcome.
 */
package com.baidu.tvshield.x5.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.text.TextUtils;
import android.util.Pair;
import android.util.SparseArray;

import com.baidu.tvshield.x5.cache.DnsCache;
import com.baidu.tvshield.x5.cache.MemoryCache;
import com.baidu.tvshield.x5.dns.DnsRecord;
import com.baidu.tvshield.x5.dns.DnsResult;
import com.baidu.tvshield.x5.resolver.ResolverClient;

import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DnsResolver {

    /**
     * Singleton created lazily by getInstance; the context passed on the first call is the only
     * one ever used.
     */
    private static DnsResolver instance;
    /**
     * Holds the application context; the helpers built in the constructor receive the context
     * exactly as it was passed in.
     */
    private Context context;

    /**
     * Persistent records, looked up by host and network type and deleted by row id when expired.
     */
    private DnsCache diskCache;
    /**
     * Process-local records keyed "host:networkType", checked before the disk cache.
     */
    private MemoryCache memoryCache;
    /**
     * Queries resolver servers for a batch of hosts; a status of 1 in the returned pair means
     * success, and each caller retries a failed query once with the flag set to true.
     */
    private ResolverClient prober;
    /**
     * Stores the domain list, the last report time and the per-outcome counters keyed by strings
     * such as "0", "-1" or "-6".
     */
    private DnsPrefs statistics;
    /**
     * One shared instance: lookup leaves its answers in the object and getResults reads them back,
     * so those two calls must stay paired.
     */
    private PingRunner hostResolver;

    /**
     * Maps network type to the wall-clock time of the last successful bulk refresh; in the code
     * here it is only written, by refreshDnsCache.
     */
    public static SparseArray<Long> lastUpdateTimes = new SparseArray<Long>();

    /**
     * Synchronized on the class so concurrent first calls build just one instance.
     */
    public static synchronized DnsResolver getInstance(Context mContext) {
        if (instance == null) {
            instance = new DnsResolver(mContext);
        }
        return instance;
    }

    private DnsResolver(Context context) {
        memoryCache = new MemoryCache();
        diskCache = DnsCache.getInstance(context);
        this.context = context.getApplicationContext();
        prober = new ResolverClient(context);
        statistics = new DnsPrefs(context);
        hostResolver = new PingRunner();
    }

    /**
     * Re-queries the stored domains and refreshes both caches. At most once per 23 hours
     * it also reports how each result compares with the system resolver. Any throwable is reported
     * and swallowed.
     */
    public void refreshDnsCache() {
        try {
            // Nothing is queried offline, so neither cache nor the report timer changes.
            if (!NetUtils.isNetworkConnected(context)) {
                return;
            }
            List<String> hosts = new ArrayList<String>();
            {
                // This is the list resolveUrl grows; null, or no usable names after filtering,
                // means there is nothing to refresh.
                String[] domains = statistics.getDomainList();
                if (domains == null) {
                    return;
                }
                for (String item : domains) {
                    // Only domain names go to the resolver servers; stored IP literals are
                    // dropped.
                    if (NetUtils.isValidDomain(item) && !NetUtils.isIpAddress(item)) {
                        hosts.add(item);
                    }
                }
                if (hosts.size() <= 0) {
                    return;
                }
            }

            String[] array = new String[hosts.size()];
            int networkType = NetUtils.getNetworkType(context);
            // consumedTime covers only the first batch query, not the retry below.
            long startTime = System.currentTimeMillis();
            Pair<Integer, ArrayList<DnsRecord>> result = prober.queryServers(hosts.toArray(array), false);
            long consumedTime = System.currentTimeMillis() - startTime;

            // A non-1 status triggers one retry with the second argument true; a second failure,
            // or a null record list, ends the refresh without touching the caches.
            if (result.first != 1) {
                result = prober.queryServers(hosts.toArray(array), true);
            }
            if (result.first != 1 || result.second == null) {
                return;
            }

            // Records when this network type was last refreshed successfully.
            lastUpdateTimes.delete(networkType);
            lastUpdateTimes.append(networkType, System.currentTimeMillis());

            // Each record goes to disk and memory; its own networkType forms the memory key,
            // matching the key resolve looks up.
            for (DnsRecord entry : result.second) {
                diskCache.saveRecord(entry);
                memoryCache.putRecord(entry.host + ":" + entry.networkType, entry);
            }

            long updateTime = statistics.getLastRefreshTime();
            // 23 * 3600 * 1000 = 82,800,000 ms, well within int range; e.g. a report sent 20 hours
            // ago returns here, while one sent 24 hours ago goes on to build a new report.
            if (System.currentTimeMillis() - updateTime < 23 * 3600 * 1000) {
                return;
            }

            JSONObject json = new JSONObject();
            JSONArray comparisons = new JSONArray();
            for (DnsRecord entry : result.second) {
                try {
                    long resolveStart = System.currentTimeMillis();
                    // System-resolver lookup for the same host, timed so the report can compare it
                    // with the server answer.
                    String[] addresses = resolveAddresses(entry.host);
                    long resolveTime = System.currentTimeMillis() - resolveStart;

                    String[] old = entry.ips;
                    JSONObject comparison = new JSONObject();
                    // oldip
                    String oldip = old != null && old.length > 0 && !TextUtils.isEmpty(old[0]) ? old[0] : "";
                    // newip
                    String newip = addresses != null && addresses.length > 0 && !TextUtils.isEmpty(addresses[0]) ? addresses[0] : "";
                    // old ping
                    int oldping = -1;
                    // new ping
                    int newping = -1;
                    // Pings only when the server's first address exists and differs from the
                    // system's first address; otherwise both values stay -1.
                    if (!TextUtils.isEmpty(oldip) && !oldip.equals(newip)) {
                        oldping = PingUtils.ping(oldip);
                        newping = PingUtils.ping(newip);
                    }

                    comparison.put("0", entry.host);
                    comparison.put("1", NetUtils.toJsonArray(old));
                    comparison.put("2", newping);
                    comparison.put("3", NetUtils.toJsonArray(addresses));
                    comparison.put("4", oldping);
                    comparison.put("5", resolveTime);

                    comparisons.put(comparison);
                } catch (Throwable e) {
                    // A failure for one host is reported and skipped; the remaining hosts are
                    // still compared.
                    ShieldHelper.reportError(e);
                }
            }
            // The report carries the per-host comparisons, the network type, the first batch
            // query's time, the current DNS servers and the local IP address string.
            json.put("0", comparisons);
            json.put("1", networkType);
            json.put("2", consumedTime);
            json.put("988", NetUtils.listToJsonArray(DnsUtils.getDnsServers(context)));
            json.put("987", NetUtils.getIpAddressString(context));

            ShieldHelper.sendModuleReport(context, "1005104", json);
            if (statistics != null) {
                // Set only after the report is sent, so a throw while building or sending leaves
                // the timer unchanged and the next successful refresh reports again.
                statistics.setLastRefreshTime();
            }
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
        }
    }

    /**
     * Returns a status code with addresses: -1 for an invalid name, 3 with the name itself for an
     * IP literal, -2 or 1 when offline depending on the system resolver, 1 for a cache hit or a
     * server answer, 2 for system-resolver addresses and -4 when neither arrives. from only tags
     * the report, and a non-null dnsServers starts the per-server lookup thread.
     */
    public Pair<Integer, String[]> resolve(String domain, int from, String[] dnsServers) {

        // Line breaks are stripped before the name is validated or used in a cache key.
        String host = NetUtils.stripLineBreaks(domain);

        if (!NetUtils.isValidDomain(host)) {
            statistics.setRecordCount("-1", statistics.getRecordCount("-1") + 1);
            return Pair.create(-1, null);
        }

        if (NetUtils.isIpAddress(host)) {
            statistics.setRecordCount("3", statistics.getRecordCount("3") + 1);
            return Pair.<Integer, String[]>create(3, new String[]{host});
        }

        int networkType = NetUtils.getNetworkType(context);
        if (networkType == -1) { // network not available
            // Offline, only the system resolver is tried; success returns code 1 but is counted
            // under "2".
            String[] addresses = resolveAddresses(host);
            if (addresses == null) {
                statistics.setRecordCount("-2", statistics.getRecordCount("-2") + 1);
                return Pair.create(-2, null);
            } else {
                statistics.setRecordCount("2", statistics.getRecordCount("2") + 1);
                return Pair.create(1, addresses);
            }
        }

        // Same key format the refresh and the lookup thread use when they store records.
        String key = host + ":" + networkType;
        {
            DnsRecord record = memoryCache.getRecord(key);
            if (record != null) {
                // A copy is returned so callers cannot change the cached array.
                String[] addresses = record.ips.clone();
                statistics.setRecordCount("0", statistics.getRecordCount("0") + 1);
                return Pair.create(1, addresses);
            }
        }

        {
            DnsRecord record = diskCache.findRecord(host, networkType);
            // A valid disk hit is promoted to memory. An expired one is deleted by its row
            // id.
            if (record != null && !record.isExpired()) {
                String[] addresses = record.ips.clone();
                memoryCache.putRecord(key, record);
                statistics.setRecordCount("0", statistics.getRecordCount("0") + 1);
                return Pair.create(1, addresses);
            } else if (record != null) { // expired record
                diskCache.deleteRecord(record.rowId);
            }
        }

        // Shared by all three threads; each writes its own fields, and the markResolved and
        // markReported flags tell each side whether the other has finished.
        DnsResult result = new DnsResult();
        result.host = host;
        result.type = networkType;
        result.reportType = from;

        // Three threads race on one shared result.
        startResolveThread(result, dnsServers, host);
        startLookupThread(result);
        startProbeThread(result);
        // Waits on the singleton's monitor for at most 15 s; notifyWaiters from the lookup or
        // probe thread ends it early. Every resolve call waits on this same monitor, so one call's
        // notifyAll wakes all waiting callers.
        try {
            synchronized (this) {
                this.wait(15000);
            }
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
        // With neither a server answer nor a finished system lookup, the probe time is recorded as
        // the full 15 s and the case is counted under "-6".
        if (result.lookupStatus != 1 && !result.isReported()) {
            result.probeTime = 15000;
            statistics.setRecordCount("-6", statistics.getRecordCount("-6") + 1);
        }
        // -4 stays when neither source produced addresses.
        Integer code = -4;
        String[] addresses = null;
        // A server-lookup result (lookupStatus 1) takes precedence over system-resolver addresses.
        if (result.lookupStatus == 1) {
            code = 1;
            addresses = result.ips;
        } else {
            // An empty system answer counts as none, so -4 is returned.
            if (result.systemIps != null && result.systemIps.length > 0) {
                code = 2;
                addresses = result.systemIps;
            }
        }
        return Pair.create(code, addresses);
    }

    /**
     * Wakes every thread waiting in resolve; notifyAll requires holding the lock.
     */
    private void notifyWaiters() {
        try {
            synchronized (this) {
                this.notifyAll();
            }
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
    }

    /**
     * System-resolver thread. systemIps receives every address getAllByName returns, of any family.
     */
    private Thread startProbeThread(final DnsResult result) {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    long startTime = System.currentTimeMillis();
                    // Null when getAllByName throws.
                    result.systemIps = resolveAddresses(result.host);

                    long consumedTime = System.currentTimeMillis() - startTime;
                    result.probeTime = consumedTime;
                    result.startTime = startTime;

                    if (result.systemIps != null && result.systemIps.length > 0) {
                        DnsPrefs prefs = new DnsPrefs(context);
                        // The stored ping count for Wi-Fi or for other networks serves as the
                        // hold-back in milliseconds.
                        int holdBack = NetUtils.getNetworkType(context) == ConnectivityManager.TYPE_WIFI
                                ? prefs.getPingCountWifi() : prefs.getPingCount3g();

                        // While the server lookup is still pending, waking the caller is delayed
                        // until holdBack ms have passed since the start, which gives the server
                        // lookup time to win.
                        if (!result.isResolved() && consumedTime < holdBack) {
                            // E.g. holdBack 500 and a 120 ms lookup sleep 380 ms, so the caller
                            // wakes 500 ms after the start unless the lookup thread wakes it
                            // sooner.
                            try {
                                sleep(holdBack - consumedTime);
                            } catch (InterruptedException e) {
                                ShieldHelper.reportError(e);
                            }
                        }
                        // Only a non-empty system answer wakes the caller; otherwise it waits for
                        // the lookup thread or the timeout.
                        notifyWaiters();
                    }

                    // Marks the system side finished; the lookup thread polls this flag, and the
                    // side that finds the other already done sends the report.
                    result.markReported();
                    if (result.isResolved()) {
                        reportResult(result);
                    }
                }
            };
            thread.start();
            return thread;
        } catch (Throwable e) {
            NetUtils.logError(e);
            return null;
        }
    }

    /**
     * Queries the resolver servers for the single host; on success it fills both caches and the
     * result and wakes the caller, on failure it waits for the system side before reporting.
     */
    private Thread startLookupThread(final DnsResult result) {
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    try {
                        long startTime = System.currentTimeMillis();
                        Pair<Integer, ArrayList<DnsRecord>> pair =
                                prober.queryServers(new String[]{result.host}, false);

                        if (pair.first != 1) {
                            pair = prober.queryServers(new String[]{result.host}, true);
                        }
                        // The system DNS list is recorded for the report whatever the outcome.
                        result.dnsServers = getSystemDnsList();
                        if (pair.first == 1) {
                            statistics.setRecordCount("1", statistics.getRecordCount("1") + 1);
                            // resolve treats lookupStatus 1 as success.
                            result.lookupStatus = 1;
                            // Only one host was queried, so the first record is its answer.
                            DnsRecord dnsRecord = pair.second.get(0);
                            diskCache.saveRecord(dnsRecord);
                            memoryCache.putRecord(result.host + ":" + dnsRecord.networkType, dnsRecord);
                            result.ips = dnsRecord.ips;
                            result.lookupTime = System.currentTimeMillis() - startTime;
                            result.startTime = startTime;
                            result.markResolved();
                            notifyWaiters();
                            if (result.isReported()) {
                                reportResult(result);
                            }
                        } else {
                            // The failing status is kept; resolve then ignores ips and falls back
                            // to the system addresses.
                            result.lookupStatus = pair.first;
                            result.lookupTime = System.currentTimeMillis() - startTime;
                            result.startTime = startTime;

                            // Polls once a second for up to 30 s; e.g. if the system side finishes
                            // after 3.2 s, the loop ends after the fourth sleep.
                            for (int i = 0; i < 30 && !result.isReported(); i++) {
                                try {
                                    sleep(1000);  // max 30 seconds
                                } catch (InterruptedException e) {
                                    NetUtils.logError(e);
                                }
                            }
                            if (result.isReported()) {
                                if (result.systemIps != null) {
                                    statistics.setRecordCount("2", statistics.getRecordCount("2") + 1);
                                    // A timeout report is sent only while the network is connected
                                    // and the status is -3.
                                    if (NetUtils.isNetworkConnected(context)
                                            && pair.first == -3) {
                                        reportTimeout(result);
                                    }
                                } else {
                                    // Neither source found addresses, so the caller is woken and
                                    // resolve returns -4 now instead of after 15 s.
                                    statistics.setRecordCount("-7", statistics.getRecordCount("-7") + 1);
                                    notifyWaiters();
                                }
                            }

                            // Sent in every failure case, even when the system side has not
                            // finished within the 30 s.
                            reportResult(result);
                        }
                    } catch (Throwable e) {
                        NetUtils.logError(e);
                    }
                }
            };
            thread.start();
            return thread;
        } catch (Throwable e) {
            NetUtils.logError(e);
            return null;
        }
    }

    /**
     * Starts only when dnsServers is non-null and host is non-empty; otherwise returns null. The
     * first server that yields addresses fills result.serverIps. It never wakes the caller.
     */
    private Thread startResolveThread(final DnsResult result,
                                      final String[] dnsServers, final String host) {
        Thread thread = null;
        try {
            if ((dnsServers != null && !TextUtils.isEmpty(host))) {
                thread = new Thread() {
                    @Override
                    public void run() {
                        try {
                            // Servers are tried in order and the first non-null answer wins; only
                            // the report reads serverIps, never resolve.
                            for (int i = 0; i < dnsServers.length; i++) {
                                String[] resolved = resolveWithFallback(dnsServers[i], host, false);
                                if (resolved != null) {
                                    result.serverIps = resolved;
                                    break;
                                }
                            }
                        } catch (Throwable e) {
                            NetUtils.logError(e);
                        }
                    }
                };
                thread.start();
            }
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
        return thread;
    }

    /**
     * Returns null for an empty server, no results or any throwable, never an empty array.
     */
    private String[] resolveWithFallback(String server, String host, boolean tcpFallback) {

        try {
            if (TextUtils.isEmpty(server)) {
                return null;
            }
            // Each call overwrites the shared hostResolver's answers, which getResults then reads
            // back.
            hostResolver.lookup(server, host, tcpFallback);
            List<String> results = hostResolver.getResults();
            if (results == null || results.size() == 0) {
                return null;
            } else {
                String[] addresses = new String[results.size()];
                results.toArray(addresses);
                return addresses;
            }
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
            return null;
        }
    }

    /**
     * Sends the comparison report on a new thread so pinging never blocks the caller; reportType
     * carries the from value given to resolve.
     */
    private void reportResult(final DnsResult result) {
        try {
            new Thread() {
                @Override
                public void run() {
                    String ip = result.getFirstIp();
                    String systemIp = result.getFirstSystemIp();

                    int ipPing = -1, systemIpPing = -1;
                    // As in refreshDnsCache, both pings stay -1 unless the two first addresses
                    // differ.
                    if (!TextUtils.isEmpty(ip) && !ip.equals(systemIp)) {
                        ipPing = PingUtils.ping(ip);
                        systemIpPing = PingUtils.ping(systemIp);
                    }

                    JSONObject json = new JSONObject();
                    try {
                        json.put("0", result.host);
                        json.put("1", result.type);
                        json.put("2", NetUtils.toJsonArray(result.ips));
                        json.put("3", ipPing);
                        json.put("4", NetUtils.toJsonArray(result.systemIps));
                        json.put("5", systemIpPing);
                        json.put("6", result.lookupTime);
                        json.put("7", result.probeTime);
                        json.put("8", result.startTime);
                        json.put("9", NetUtils.toJsonArray(result.dnsServers));
                        json.put("10", NetUtils.toJsonArray(result.serverIps));
                        json.put("988", NetUtils.listToJsonArray(DnsUtils.getDnsServers(context)));
                        json.put("987", NetUtils.getIpAddressString(context));

                        ShieldHelper.sendModuleReportWithType(context, "1005101", json, result.reportType);
                    } catch (Throwable e) {
                        NetUtils.logError(e);
                    }
                }
            }.start();
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
    }

    /**
     * Runs on the calling lookup thread and reports only the host, network type, DNS servers and
     * local address.
     */
    private void reportTimeout(DnsResult result) {
        JSONObject json = new JSONObject();
        try {
            json.put("0", result.host);
            json.put("1", result.type);
            json.put("988", NetUtils.listToJsonArray(DnsUtils.getDnsServers(context)));
            json.put("987", NetUtils.getIpAddressString(context));

            ShieldHelper.sendModuleReport(context, "1005102", json);
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
    }

    /**
     * Returns every address getAllByName yields as text, IPv4 or IPv6, or null when the lookup
     * throws.
     */
    private String[] resolveAddresses(String host) {
        String[] results = null;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(host);
            results = new String[addresses.length];
            for (int i = 0; i < addresses.length; i++) {
                results[i] = addresses[i].getHostAddress();
            }
        } catch (Throwable e) {
            NetUtils.logError(e);
        }
        return results;
    }

    /**
     * Adds the host to the stored domain list, without duplicates, so that refreshDnsCache
     * re-queries it later. Each resolved address then yields a URL with the first match of host
     * replaced, mapped back to the original host.
     */
    public Pair<Integer, Map<String, String>> resolveUrl(String url) {
        Map<String, String> resolvedUrls = new HashMap<String, String>();

        URL urlObject = null;
        try {
            // A malformed URL returns -5 with an empty map.
            urlObject = new URL(url);
        } catch (Throwable e) {
            NetUtils.logError(e);
            return new Pair<Integer, Map<String, String>>(-5, resolvedUrls);
        }

        String host = urlObject.getHost();
        // Only domain names are remembered for refreshDnsCache, and the stored list is rewritten
        // only when the host is new.
        if (NetUtils.isValidDomain(host) && !NetUtils.isIpAddress(host)) {
            DnsPrefs settings = new DnsPrefs(context);
            String[] domains = settings.getDomainList();
            List<String> mutableList = new ArrayList<String>();
            if (domains != null && domains.length > 0) {
                mutableList.addAll(Arrays.asList(domains));
            }
            if (!mutableList.contains(host)) {
                mutableList.add(host);
                domains = mutableList.toArray(new String[mutableList.size()]);
                settings.setDomainList(domains);
            }
        }

        // Called with from 0 and no servers, so resolve starts no per-server lookup thread.
        Pair<Integer, String[]> resolvePair = resolve(host, 0, null);

        Integer errorCode = resolvePair.first;
        // Positive codes 1, 2 and 3 all carry addresses; any other code returns an empty map.
        if (errorCode > 0) {
            String[] addresses = resolvePair.second;
            for (String newHost : addresses) {
                // replace the first occurrence of old host with new
                String newUrl = url.replaceFirst(host, newHost);
                resolvedUrls.put(newUrl, host);
            }
            return new Pair<Integer, Map<String, String>>(errorCode, resolvedUrls);
        } else {
            return new Pair<Integer, Map<String, String>>(errorCode, resolvedUrls);
        }
    }

    /**
     * Copies the current DNS servers into an array of the same length; empty entries stay null,
     * and null is returned for no servers or a throwable.
     */
    public String[] getSystemDnsList() {
        String[] servers = null;
        try {
            List<String> dnsList = DnsUtils.getDnsServers(context);
            if (dnsList != null && dnsList.size() != 0) {
                servers = new String[dnsList.size()];

                for (int i = 0; i < dnsList.size(); ++i) {
                    final String dns = dnsList.get(i);
                    if (!TextUtils.isEmpty(dns)) {
                        servers[i] = dns;
                    }
                }
            }
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
        }
        return servers;
    }
}
