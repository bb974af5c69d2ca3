/*
 * Holds one result that ReportScheduler.detect fills and passes to ReportHelper.sendReport. detect
 * stores the host in appName, the request URL in sessionId, the network type in priority, the
 * config id in pluginList and the response headers in extras.
 */
package com.baidu.tvshield.x5.network;

import java.util.List;

/**
 * One page-detection result, the fields of report 1005109.
 */
public class ReportInfo {
    public long startTime;
    public String appName;
    public String appVersion;
    public int retryCount;
    public String packageName;
    public List<String> hosts;
    public String extras;
    public int status;
    public int pluginType;
    public String deviceId;
    public String model;
    public String osVersion;
    public String certChain;
    public String channel;
    public String pluginList;
    public int loadCount;
    public String brand;
    public int failCount;
    public long duration;
    public int priority;
    public String sessionId;
    public byte[] payload;
    public String cookie;
}
