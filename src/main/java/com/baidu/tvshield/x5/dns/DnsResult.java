package com.baidu.tvshield.x5.dns;

import com.baidu.tvshield.x5.device.NetUtils;

public class DnsResult {
    public String host;
    public String[] ips;
    public String[] ipv6s;
    public String[] servers;
    public int count;
    public int type;
    public int status;
    public long startTime;
    public long endTime;
    public long updateTime;
    public String[] aliases;

    /**
     * Only these two flags are guarded by the monitor. The public fields are not synchronized.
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

    public String getIpsString() {
        return NetUtils.join(ips, ",");
    }

    public String getIpv6sString() {
        return NetUtils.join(ipv6s, ",");
    }

    @Override
    public String toString() {
        // Format: host:type:ips:ipv6s:startTime:endTime, with the IP lists comma-joined.
        return host + ":" + type + ":" + getIpsString() + ":" + getIpv6sString() + ":" + startTime + ":" + endTime;
    }

    /**
     * Returns "" rather than null when there is no usable first address.
     */
    public String getFirstIp() {
        if (ips != null && ips.length > 0 && ips[0] != null) {
            return ips[0];
        }
        return "";
    }

    public String getFirstIpv6() {
        if (ipv6s != null && ipv6s.length > 0 && ipv6s[0] != null) {
            return ipv6s[0];
        }
        return "";
    }
}
