package com.baidu.tvshield.x5.network;

import java.util.List;
import java.util.Map;

/**
 * The detect config from dns/v1/detectcfg: the pages to fetch, one ReportData per host (key the
 * host, value the URL path, addresses its IPs), and how to fetch them.
 */
public class DnsResult {
    public String id;
    public int expireTime;
    public int autoEnabled;
    public int interval;
    public int httpLimit;
    public List<ReportData> domains;
    public Map<String, String> headers;
    /** 1 is https, anything else http. */
    public int protocol;
    public int pageType;
    public int redirectLimit;
    public int detectNet;
    /** The most body bytes reported, all when 0. */
    public int sizeLimit;
    /** Tries after a failed fetch, with retryWait ms between them. */
    public int retry;
    public int retryWait;
    public String[] publicDns;
    public int pingTimes;
    public int wifiOpt;
}
