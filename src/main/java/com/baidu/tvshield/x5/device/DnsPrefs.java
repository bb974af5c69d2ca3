/*
 * Wraps one private preferences file, tvshield_x5_dns, with a getter and setter per key. Every
 * write uses commit, so the value is on disk when the setter returns. An absent key yields its
 * default: 30 check minutes, 1000 and 2000 ms waits, -1 for the next query time, and 0, false or
 * "" for the rest. Accessor names and keys differ, e.g. getPingCountWifi reads wait_wifi and
 * getLastPingTime reads one_hour_time.
 */
package com.baidu.tvshield.x5.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The plug-in's stored state: run times of the periodic works, server-given settings, the domain
 * list and the resolution counters.
 */
public class DnsPrefs {
    private final SharedPreferences prefs;

    public DnsPrefs(Context context) {
        prefs = context.getSharedPreferences("tvshield_x5_dns", Context.MODE_PRIVATE);
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).commit();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public String getWifiSnapshot() {
        return prefs.getString("wifi_ssid", "");
    }

    public void setWifiSnapshot(String ssid) {
        prefs.edit().putString("wifi_ssid", ssid).commit();
    }

    /**
     * The stored domain list, comma-joined on disk. Null when none is stored.
     */
    public String[] getDomainList() {
        // Empty fields are dropped on reading, so stored "a,,b" reads back as [a, b].
        return NetUtils.split(prefs.getString("domains", ""), ",");
    }

    public void setDomainList(String[] domains) {
        // A null entry is written as an empty field, which getDomainList then drops; an entry that
        // contains a comma reads back as two domains.
        prefs.edit().putString("domains", NetUtils.join(domains, ",")).commit();
    }

    /** Minutes between DNS checks. */
    public long getDnsCacheExpire() {
        return prefs.getLong("dns_check_minutes", 30);
    }

    public void setDnsCacheExpire(long minutes) {
        putLong("dns_check_minutes", minutes);
    }

    public long getCacheExpireMinutes() {
        return prefs.getLong("cache_expire_minutes", 0);
    }

    public void setCacheExpireMinutes(long minutes) {
        putLong("cache_expire_minutes", minutes);
    }

    public long getPeriodicInterval() {
        return prefs.getLong("domains_interval", 0);
    }

    public void setPeriodicInterval(long interval) {
        putLong("domains_interval", interval);
    }

    public boolean isAutoDnsOpen() {
        return prefs.getBoolean("detect_enable", false);
    }

    public void setAutoDnsOpen(boolean open) {
        prefs.edit().putBoolean("detect_enable", open).commit();
    }

    public int getAutoDnsInterval() {
        return prefs.getInt("detect_interval", 0);
    }

    public void setAutoDnsInterval(int minutes) {
        putInt("detect_interval", minutes);
    }

    public void setDnsSwitchCount(int count) {
        putInt("match_all", count);
    }

    public void setDnsLoadMaxCount(int count) {
        putInt("load_max", count);
    }

    /**
     * Milliseconds the system resolver's answer is held back on Wi-Fi, so that the HTTP DNS answer
     * can win.
     */
    public int getPingCountWifi() {
        return prefs.getInt("wait_wifi", 1000);
    }

    public void setPingCountWifi(int millis) {
        putInt("wait_wifi", millis);
    }

    /** The same on other networks. */
    public int getPingCount3g() {
        return prefs.getInt("wait_mobile", 2000);
    }

    public void setPingCount3g(int millis) {
        putInt("wait_mobile", millis);
    }

    /** The counter of one resolution outcome, keyed "-7" to "3". */
    public int getRecordCount(String key) {
        // The stored key is the prefix plus the outcome, e.g. "count_-7".
        return prefs.getInt("count_" + key, 0);
    }

    public void setRecordCount(String key, int count) {
        putInt("count_" + key, count);
    }

    public long getLastRecordCheckTime() {
        return prefs.getLong("half_hour_time", 0);
    }

    public void setLastRecordCheckTime(long time) {
        putLong("half_hour_time", time);
    }

    public long getLastPingTime() {
        return prefs.getLong("one_hour_time", 0);
    }

    public void setLastPingTime(long time) {
        putLong("one_hour_time", time);
    }

    public long getLastDnsProbeTime() {
        return prefs.getLong("daily_time", 0);
    }

    public void setLastDnsProbeTime(long time) {
        putLong("daily_time", time);
    }

    public long getLastDnsCheckWifiTime() {
        return prefs.getLong("dns_check_time", 0);
    }

    public void setLastDnsCheckWifiTime(long time) {
        putLong("dns_check_time", time);
    }

    /** -1 when no time is stored. */
    public long getNextDnsTime() {
        return prefs.getLong("next_dns_time", -1);
    }

    public void setNextDnsTime(long time) {
        putLong("next_dns_time", time);
    }

    public long getLastRefreshTime() {
        return prefs.getLong("refresh_report_time", 0);
    }

    /**
     * Stamps the current clock time; there is no way to store another value.
     */
    public void setLastRefreshTime() {
        putLong("refresh_report_time", System.currentTimeMillis());
    }
}
