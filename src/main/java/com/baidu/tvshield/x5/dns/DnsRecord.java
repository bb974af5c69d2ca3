/*
 * Holds one cached DNS answer for a host. It is filled from a JSON response holding an "ip" array
 * and a "ttl" in seconds, and it can check whether it has a usable address and whether its
 * lifetime has passed.
 */
package com.baidu.tvshield.x5.dns;

import com.baidu.tvshield.x5.device.NetUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DnsRecord {
    public String[] ips;
    public int ttl;
    /**
     * Starts at -1, so a record never filled from a response counts as expired at once.
     */
    public long expireTime = -1;
    public String host;
    public long rowId;
    public int networkType;

    public DnsRecord() {

    }

    public DnsRecord(String host, JSONObject response) {
        this.host = host;
        try {
            // If "ip" is missing, the exception skips the rest. Then ips stays null and expireTime
            // stays -1.
            JSONArray array = response.getJSONArray("ip");
            ips = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                ips[i] = array.optString(i);
            }

            ttl = response.getInt("ttl");
            // The TTL is converted from seconds to milliseconds. For example, ttl 60 makes the
            // record expire 60000 ms after it was built.
            expireTime = System.currentTimeMillis() + ttl * 1000;
        } catch (JSONException e) {
            NetUtils.logError(e);
        }
    }

    public String getIpString() {
        return NetUtils.join(ips, ",");
    }

    public boolean hasValidIp() {
        // Only the first element is checked, so later null entries are not detected.
        if (ips != null && ips.length > 0 && ips[0] != null) {
            return true;
        }
        return false;
    }

    public boolean isExpired() {
        return System.currentTimeMillis() > expireTime;
    }
}
