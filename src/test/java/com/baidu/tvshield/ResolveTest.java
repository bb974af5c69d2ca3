/*
 * Robolectric tests of getIPsByDomain and its helpers against the config server that TestHost
 * starts. They cover answers from HTTP DNS, from the cache and from the system resolver, as well
 * as literals and bad names, URL rewriting, background filling of the domain list and discovery of
 * DNS servers. Status codes and the DnsPrefs counters keyed "0" and "2" show which path answered.
 */
package com.baidu.tvshield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.LinkProperties;
import android.net.wifi.WifiManager;
import android.util.Pair;

import com.baidu.tvshield.engine.EngineImpl;
import com.baidu.tvshield.x5.MyApplication;
import com.baidu.tvshield.x5.cache.DnsCache;
import com.baidu.tvshield.x5.device.DnsPrefs;
import com.baidu.tvshield.x5.device.DnsUtils;
import com.baidu.tvshield.x5.dns.DnsRecord;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResolveTest {
    private EngineImpl engine;
    private Context context;

    @Before
    public void setUp() throws Exception {
        engine = TestHost.engine();
        context = TestHost.context();
    }

    /**
     * Gives the system resolver's addresses in getAllByName order; the tests expect the SDK's
     * answer to equal them element by element.
     */
    private static String[] lookup(String host) throws Exception {
        InetAddress[] addresses = InetAddress.getAllByName(host);
        String[] ips = new String[addresses.length];
        for (int i = 0; i < ips.length; i++) {
            ips[i] = addresses[i].getHostAddress();
        }
        return ips;
    }

    @Test
    public void domainsResolveThroughHttpDnsThenFromCache() throws Exception {
        String hostname = InetAddress.getLocalHost().getHostName();
        DnsPrefs prefs = new DnsPrefs(context);
        for (String host : new String[] {"localhost", hostname}) {
            Pair<Integer, ?> first = engine.getIPsByDomain(host);
            assertEquals(host, 1, (int) first.first);
            assertArrayEquals(lookup(host), (String[]) first.second);
            // The counter under "0" is read between the two queries. The second query must raise
            // it by exactly one, so it is answered from the cache with the same addresses.
            int cacheHits = prefs.getRecordCount("0");
            Pair<Integer, ?> second = engine.getIPsByDomain(host);
            assertArrayEquals((String[]) first.second, (String[]) second.second);
            assertEquals(cacheHits + 1, prefs.getRecordCount("0"));
        }
        // Both hosts are kept in the domain list in the order they were first queried.
        assertEquals(Arrays.asList("localhost", hostname), Arrays.asList(prefs.getDomainList()));
        TestHost.awaitReport("\"10\":\"1005101\"");
    }

    @Test
    public void anExpiredCachedRecordIsResolvedAgain() throws Exception {
        // Builds a mobile-network record for localhost that expired one second ago and holds an
        // address unlike the lookup's.
        DnsRecord stale = new DnsRecord();
        stale.host = "localhost";
        stale.ips = new String[] {"10.9.9.9"};
        stale.networkType = ConnectivityManager.TYPE_MOBILE;
        stale.expireTime = System.currentTimeMillis() - 1000;
        DnsCache.getInstance(context).saveRecord(stale);

        Pair<Integer, ?> result = engine.getIPsByDomain("localhost");
        assertEquals(1, (int) result.first);
        assertArrayEquals(lookup("localhost"), (String[]) result.second);
        // The expired record is not counted as a cache hit under "0". The record found afterwards
        // for the mobile type holds the new addresses.
        assertEquals(0, new DnsPrefs(context).getRecordCount("0"));
        DnsRecord fresh = DnsCache.getInstance(context).findRecord("localhost", ConnectivityManager.TYPE_MOBILE);
        assertArrayEquals(lookup("localhost"), fresh.ips);
    }

    @Test
    public void ipLiteralAndInvalidNameAreAnsweredWithoutLookup() {
        // An IP literal is echoed back with status 3, and a name with a space and "!" gets -1 with
        // null. Neither is recorded, so the domain list stays null.
        Pair<Integer, ?> literal = engine.getIPsByDomain("10.1.2.3");
        assertEquals(3, (int) literal.first);
        assertArrayEquals(new String[] {"10.1.2.3"}, (String[]) literal.second);
        Pair<Integer, ?> invalid = engine.getIPsByDomain("no such name!");
        assertEquals(-1, (int) invalid.first);
        assertNull(invalid.second);
        assertNull(new DnsPrefs(context).getDomainList());
    }

    @Test
    public void systemResolverAnswersWhenTheServerFailsOrTheNetworkIsDown() throws Exception {
        // With configKey replaced, status 2 and the resolver's addresses come back, which is the
        // system-resolver path.
        MyApplication.configKey = "";
        Pair<Integer, ?> fallback = engine.getIPsByDomain("localhost");
        assertEquals(2, (int) fallback.first);
        assertArrayEquals(lookup("localhost"), (String[]) fallback.second);

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info this is the offline case, which is counted under "2".
        shadowOf(manager).setActiveNetworkInfo(null);
        DnsPrefs prefs = new DnsPrefs(context);
        int offline = prefs.getRecordCount("2");
        Pair<Integer, ?> result = engine.getIPsByDomain("localhost");
        assertEquals(1, (int) result.first);
        assertEquals(offline + 1, prefs.getRecordCount("2"));
    }

    @Test
    public void urlsAreMappedToAddressUrls() throws Exception {
        // Only the host part is replaced, and port, path and query are kept, so the "localhost"
        // inside the query stays. Each address URL maps back to its original host.
        Pair<Integer, Map<String, String>> result = engine.getIPsUrlByDomainUrl("http://localhost:8080/a/b?c=localhost");
        assertEquals(1, (int) result.first);
        assertEquals(Collections.singletonMap("http://127.0.0.1:8080/a/b?c=localhost", "localhost"), result.second);

        // Text that does not parse as a URL gives status -5 with an empty map rather than null.
        Pair<Integer, Map<String, String>> malformed = engine.getIPsUrlByDomainUrl("no url at all");
        assertEquals(-5, (int) malformed.first);
        assertTrue(malformed.second.isEmpty());
    }

    @Test
    public void domainListFillsTheSqliteCache() throws Exception {
        String hostname = InetAddress.getLocalHost().getHostName();
        // The IP literal and the name with a space are dropped, which leaves only the hostname in
        // the domain list.
        engine.setDomainList(Arrays.asList(hostname, "10.0.0.1", "bad name"));
        assertEquals(Arrays.asList(hostname), Arrays.asList(new DnsPrefs(context).getDomainList()));

        DnsCache cache = DnsCache.getInstance(context);
        DnsRecord record = null;
        // The SQLite cache fills in the background, so this polls up to 100 times at 100 ms, about
        // 10 s, looking under the mobile type.
        for (int i = 0; i < 100 && record == null; i++) {
            Thread.sleep(100);
            record = cache.findRecord(hostname, ConnectivityManager.TYPE_MOBILE);
        }
        assertNotNull(record);
        assertArrayEquals(lookup(hostname), record.ips);
        // A future expireTime shows the filled record is fresh.
        assertTrue(record.expireTime > System.currentTimeMillis());
    }

    @Test
    public void dnsServersComeFromTheActiveLinkElseFromDhcp() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.ACCESS_WIFI_STATE);
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        LinkProperties link = new LinkProperties();
        link.addDnsServer(InetAddress.getByName("10.0.0.53"));
        // The active network's LinkProperties carries one DNS server, and that server is the whole
        // answer.
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), link);
        assertEquals(Arrays.asList("10.0.0.53"), DnsUtils.getDnsServers(context));

        // Empty link DNS servers make getDnsServers fall back to the wifi DhcpInfo.
        shadowOf(manager).setLinkProperties(manager.getActiveNetwork(), new LinkProperties());
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.dns1 = (54 << 24) | 10;
        dhcp.dns2 = (55 << 24) | 10;
        shadowOf((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        assertEquals(Arrays.asList("10.0.0.54", "10.0.0.55"), DnsUtils.getDnsServers(context));
    }
}
