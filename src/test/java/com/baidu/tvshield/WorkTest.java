/*
 * Robolectric tests of the scheduled works. init, unload and connectivity changes set AlarmManager
 * alarms whose intents name a ServiceWork method, and firing an alarm must run that work. The
 * results show up in DnsPrefs timestamps, the DnsCache tables, the domain list and report lines.
 * Helpers list and fire the shadow alarms, and allWorksJustRan stamps every work as just run.
 */
package com.baidu.tvshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.baidu.tvshield.engine.EngineImpl;
import com.baidu.tvshield.x5.MyApplication;
import com.baidu.tvshield.x5.cache.DnsCache;
import com.baidu.tvshield.x5.device.AlarmScheduler;
import com.baidu.tvshield.x5.device.DnsPrefs;
import com.baidu.tvshield.x5.dns.DnsPolicy;
import com.baidu.tvshield.x5.service.ServiceWork;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class WorkTest {
    private EngineImpl engine;
    private Context context;
    private DnsPrefs prefs;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        engine = TestHost.engine();
        context = TestHost.context();
        prefs = new DnsPrefs(context);
        alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Stamps the record-check, ping, DNS-probe and wifi-check times with now, so init finds none
     * of these works due.
     */
    private void allWorksJustRan() {
        long now = System.currentTimeMillis();
        prefs.setLastRecordCheckTime(now);
        prefs.setLastPingTime(now);
        prefs.setLastDnsProbeTime(now);
        prefs.setLastDnsCheckWifiTime(now);
    }

    /** "action method interval" of each scheduled alarm. */
    private List<String> scheduled() {
        List<String> list = new ArrayList<String>();
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // An entry reads, for example, "com.baidu.tvshield.x5.action.d_y handleDailyWork 0";
            // the shadow reports interval 0 for a one-shot alarm.
            list.add(intent.getAction() + " " + intent.getStringExtra(AlarmScheduler.EXTRA_METHOD) + " " + alarm.interval);
        }
        return list;
    }

    /**
     * Fires the first alarm that names method, then drains the main looper so the delivered
     * broadcast is handled before returning.
     */
    private void fire(String method) {
        for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (method.equals(shadowOf(alarm.operation).getSavedIntent().getStringExtra(AlarmScheduler.EXTRA_METHOD))) {
                alarms.fireAlarm(alarm);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // No matching alarm fails the test and lists what is scheduled.
        throw new AssertionError(method + " not in " + scheduled());
    }

    @Test
    public void initRunsDueWorksSchedulesTheOthersAndReports() throws Exception {
        // Only the DNS-probe time is fresh, so the other works are due at init.
        prefs.setLastDnsProbeTime(System.currentTimeMillis());

        assertTrue(engine.init(0, false));

        assertEquals("1.0.1", MyApplication.versionName);
        // The ping time is set by the time init returns, while the half-hour record check finishes
        // later and is polled.
        assertTrue(prefs.getLastPingTime() > 0);
        TestHost.await("the half-hour work", new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getLastRecordCheckTime() > 0;
            }
        });
        TestHost.awaitReport("\"10\":\"1005105\"");
        // The daily work is armed as a one-shot (interval 0), and the domain query repeats every
        // 86,400,000 ms, which is one day.
        assertTrue(scheduled().toString(), scheduled().contains("com.baidu.tvshield.x5.action.d_y handleDailyWork 0"));
        assertTrue(scheduled().toString(), scheduled().contains("com.baidu.tvshield.x5.action.qu_do handleQueryDM 86400000"));
        // init must also register receivers for the connectivity change and the detect action.
        for (String action : new String[] {"android.net.conn.CONNECTIVITY_CHANGE", ServiceWork.ACTION_HANDLE_DETECT}) {
            assertTrue(action, shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(action)));
        }
        TestHost.awaitReport("i tvshield_x5 com.baidu.tvshield.x5 1.0.1 1005003 1005002");
        TestHost.awaitReport("\"10\":\"1005108\"");
    }

    @Test
    public void unloadRegistersTheFourRepeatingAlarms() {
        engine.unload();
        List<String> expected = Arrays.asList(
                "com.baidu.tvshield.x5.action.ha_h handleHalfHourWork 1800000",
                "com.baidu.tvshield.x5.action.oa_h handleOneHourWork 3600000",
                "com.baidu.tvshield.x5.action.d_y handleDailyWork 86400000",
                "com.baidu.tvshield.x5.dns.work.ch handleDnsCheckWork 1800000");
        List<String> actual = scheduled();
        // Both lists are sorted, so the order the shadow keeps alarms in does not matter.
        Collections.sort(actual);
        List<String> sorted = new ArrayList<String>(expected);
        Collections.sort(sorted);
        assertEquals(sorted, actual);
    }

    @Test
    public void firedAlarmsRunTheirWorks() throws Exception {
        // Works are stamped as run so that only the fired alarms run them. before is taken after
        // init, so each later stamp proves a fresh run.
        allWorksJustRan();
        engine.init(0, false);
        final long before = System.currentTimeMillis();

        fire("handleHalfHourWork");
        TestHost.await("the half-hour stamp", new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getLastRecordCheckTime() >= before;
            }
        });
        fire("handleOneHourWork");
        // The one-hour work finishes within fire, unlike the half-hour work polled above.
        assertTrue(prefs.getLastPingTime() >= before);

        fire("handleDailyWork");
        TestHost.awaitReport("\"10\":\"1005103\"");
        // The daily work must leave in the template table a policy with id 1 whose only host is
        // localhost.
        TestHost.await("policy 1 in tpl", new Callable<Boolean>() {
            public Boolean call() {
                for (DnsPolicy policy : DnsCache.getInstance(context).queryTemplates()) {
                    if (policy.policyId == 1 && Arrays.equals(policy.hosts, new String[] {"localhost"})) {
                        return true;
                    }
                }
                return false;
            }
        });

        fire("handleQueryDM");
        // The domain query must load the server's list: exactly "localhost" then "ip6-localhost".
        TestHost.await("the served domains", new Callable<Boolean>() {
            public Boolean call() {
                return Arrays.equals(new String[] {"localhost", "ip6-localhost"}, prefs.getDomainList());
            }
        });

        // This is taken before firing, so a re-armed alarm at least 1,800,000 ms (30 minutes)
        // later shows that this run set the check again.
        final long checkFired = System.currentTimeMillis();
        fire("handleDnsCheckWork");
        TestHost.awaitReport("\"10\":\"1005105\"");
        TestHost.await("the DNS check re-armed 30 minutes on", new Callable<Boolean>() {
            public Boolean call() {
                for (ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                    Intent intent = shadowOf(alarm.operation).getSavedIntent();
                    if (ServiceWork.ACTION_HANDLE_DNS_CHECK.equals(intent.getAction()) && alarm.triggerAtTime >= checkFired + 1800000
                            && "handleDnsCheckWork".equals(intent.getStringExtra(AlarmScheduler.EXTRA_METHOD))) {
                        return true;
                    }
                }
                return false;
            }
        });
        // The DNS check also arms the hourly detect alarm, which is then fired.
        TestHost.await("the detect alarm set by the DNS check", new Callable<Boolean>() {
            public Boolean call() {
                return scheduled().contains("com.baidu.tvshield.x5.detect.work.act handleDetectWork 3600000");
            }
        });
        fire("handleDetectWork");
        String detect = TestHost.awaitReport("\"10\":\"1005109\"");
        // Besides its code, the detect report must carry "7":200.
        assertTrue(detect, detect.contains("\"7\":200"));
    }

    @Test
    public void dnsIpStatusIsTheServersCheckOfTheCachedRecords() throws Exception {
        DnsCache cache = DnsCache.getInstance(context);
        cache.saveIps("localhost", Arrays.asList("127.0.0.1"), ConnectivityManager.TYPE_MOBILE);
        assertEquals(1, engine.getDnsIPStatus());
        cache.saveIps("localhost", Arrays.asList("10.9.9.9"), ConnectivityManager.TYPE_MOBILE);
        assertEquals(-6, engine.getDnsIPStatus());
        TestHost.awaitReport("\"1\":-6");
    }

    @Test
    public void onlyANewWifiSsidClearsTheWifiRows() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Sets up a connected wifi network with SSID "home" and one wifi row for example.test in
        // the cache.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home");
        shadowOf(wifi).setConnectionInfo(info);
        DnsCache cache = DnsCache.getInstance(context);
        List<String> ips = Arrays.asList("10.0.0.1");
        cache.saveIps("example.test", ips, ConnectivityManager.TYPE_WIFI);
        allWorksJustRan();

        // The first init must clear the wifi rows.
        engine.init(0, false);
        assertFalse(cache.hasRecord("example.test", ConnectivityManager.TYPE_WIFI));

        cache.saveIps("example.test", ips, ConnectivityManager.TYPE_WIFI);
        // A connectivity change with the same SSID keeps the re-saved row.
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(cache.hasRecord("example.test", ConnectivityManager.TYPE_WIFI));

        // Changing the SSID and broadcasting again clears the rows and stores the new SSID,
        // quoted, as the snapshot.
        shadowOf(info).setSSID("office");
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(cache.hasRecord("example.test", ConnectivityManager.TYPE_WIFI));
        assertEquals("\"office\"", prefs.getWifiSnapshot());
    }
}
