/*
 * Holds the settings for one DNS policy: its id, a list of times, a timeout in milliseconds, the
 * hosts to resolve and the DNS servers to use. All fields are public and mutable.
 */
package com.baidu.tvshield.x5.dns;

import com.baidu.tvshield.x5.device.ShieldHelper;

import java.util.Arrays;

public class DnsPolicy {
	public int policyId = 0;
	public int times[];
	public long timeoutMillis = 0;
	public String[] hosts;
	public long lastRunTime = 0;
	public String dnsServers[];

	public DnsPolicy(int policyId, int times[], long timeoutTime, String[] hosts, String[] dnsServers) {
		this.policyId = policyId;
		// The arrays are stored as given, so the caller and this object share them.
		this.times = times;
		this.timeoutMillis = timeoutTime;
		this.hosts = hosts;
		this.dnsServers = dnsServers;
	}

	@Override
	public String toString() {
		try {
			return "DnsPolicy [policyId=" + policyId + ", times=" + Arrays.toString(times) + ", timeoutTimeMillis="
					+ timeoutMillis + ", hosts=" + Arrays.toString(hosts) + ", lastRunTime=" + lastRunTime + "dns="
					+ Arrays.toString(dnsServers) + "]";
		} catch (Throwable e) {
			ShieldHelper.reportError(e);
		}
		// Reached only when building the string throws. The error is reported and an empty string
		// is returned in its place.
		return "";
	}

}
