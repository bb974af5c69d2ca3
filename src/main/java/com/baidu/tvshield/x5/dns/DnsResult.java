package com.baidu.tvshield.x5.dns;

import com.baidu.tvshield.x5.device.NetUtils;

public class DnsResult {
    public String host;
    public String[] ips;
    public String[] systemIps;
    public String[] serverIps;
    public int lookupStatus;
    public int type;
    public int reportType;
    public long lookupTime;
    public long probeTime;
    public long startTime;
    public String[] dnsServers;

    /**
     * The flags only move from false to true. No method clears them.
     */
    private boolean resolved = false;
    private boolean reported = false;

    public synchronized boolean isReported() {
        return reported;
    }

    public synchronized boolean isResolved() {
        return resolved;
    }

    public synchronized void markReported() {
        this.reported = true;
    }

    public synchronized void markResolved() {
        this.resolved = true;
    }

    /**
     * The list is comma-joined and is used in toString.
     */
    public String getIpsString() {
        return NetUtils.join(ips, ",");
    }

    public String getSystemIpsString() {
        return NetUtils.join(systemIps, ",");
    }

    @Override
    public String toString() {
        // Format: host:type:ips:systemIps:lookupTime:probeTime, with the IP lists comma-joined.
        return host + ":" + type + ":" + getIpsString() + ":" + getSystemIpsString() + ":" + lookupTime + ":" + probeTime;
    }

    public String getFirstIp() {
        // Returns an empty string rather than null when there is no first IP. Callers can compare
        // it without a null check.
        if (ips != null && ips.length > 0 && ips[0] != null) {
            return ips[0];
        }
        return "";
    }

    public String getFirstSystemIp() {
        if (systemIps != null && systemIps.length > 0 && systemIps[0] != null) {
            return systemIps[0];
        }
        return "";
    }
}
