/*
 * Runs page detections one at a time on the single worker thread of a process-wide instance.
 * submit queues a task that fetches the detect config through DnsConfigLoader. For each host and
 * each of its addresses, the task calls detect and sends the ReportInfo, so a host with three
 * addresses gives three reports. detect requests the URL built from the protocol, address and path
 * with the Host header set to the host, retries on exceptions, and records the status, body,
 * cookie, headers and timing.
 */
package com.baidu.tvshield.x5.network;

import android.content.Context;
import android.os.Build;

import com.baidu.tvshield.x5.MyApplication;
import com.baidu.tvshield.x5.device.DeviceIdUtil;
import com.baidu.tvshield.x5.device.NetUtils;
import com.baidu.tvshield.x5.device.ShieldHelper;
import com.baidu.tvshield.x5.dns2.DnsConfigLoader;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The detect work: fetches the detect config, requests each configured page at each of its
 * addresses with its Host header and headers, and reports each outcome (1005109).
 */
public class ReportScheduler {
    private static ReportScheduler sInstance;
    private final Context context;
    /**
     * One thread: queued detections run in submission order, never in parallel.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private ReportScheduler(Context context) {
        // Keeps the application context, since the instance lives as long as the process.
        this.context = context.getApplicationContext();
    }

    /**
     * Synchronized so that concurrent first calls create a single instance; the context of later
     * calls is ignored.
     */
    public static synchronized ReportScheduler getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ReportScheduler(context);
        }
        return sInstance;
    }

    /**
     * Runs one detection on the worker thread; message is posted with the config request.
     */
    public void submit(final String message) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    DnsResult config = new DnsConfigLoader(context, null).fetchDnsConfig(context, message);
                    // No config or no domains ends the task without any report.
                    if (config == null || config.domains == null) {
                        return;
                    }
                    for (ReportData domain : config.domains) {
                        if (domain.addresses == null) {
                            continue;
                        }
                        for (String address : domain.addresses) {
                            ReportHelper.sendReport(context, detect(config, domain, address));
                        }
                    }
                } catch (Throwable t) {
                    // The catch ends only this task; detections queued later still run.
                    ShieldHelper.reportError(t);
                }
            }
        });
    }

    private ReportInfo detect(DnsResult config, ReportData domain, String address) {
        ReportInfo info = new ReportInfo();
        info.startTime = System.currentTimeMillis();
        info.appName = domain.key;
        info.appVersion = MyApplication.versionName;
        info.packageName = context.getPackageName();
        info.hosts = Arrays.asList(address);
        info.pluginType = config.pageType;
        info.deviceId = DeviceIdUtil.getCuid(context);
        info.model = Build.MODEL;
        info.osVersion = Build.VERSION.RELEASE;
        info.channel = MyApplication.shieldName;
        info.pluginList = config.id;
        info.brand = Build.BRAND;
        info.priority = NetUtils.getNetworkType(context);
        info.sessionId = (config.protocol == 1 ? "https://" : "http://") + address + domain.value;
        // retry 2 allows up to three attempts; break ends the loop on the first attempt that gets
        // a response, and retryCount keeps the last attempt's index.
        for (int attempt = 0; attempt <= config.retry; attempt++) {
            info.retryCount = attempt;
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(info.sessionId).openConnection();
                // Sends the real host name while the connection goes to the chosen address.
                connection.setRequestProperty("Host", domain.key);
                if (config.headers != null) {
                    for (Map.Entry<String, String> header : config.headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                // An HTTP error status does not throw here, so a 404 is recorded as the result and
                // not retried; only exceptions such as connect failures or timeouts retry.
                info.status = connection.getResponseCode();
                // Statuses of 400 and up take the body from the error stream, which may be null;
                // read then returns an empty array.
                InputStream in = info.status < 400 ? connection.getInputStream() : connection.getErrorStream();
                info.payload = read(in, config.sizeLimit);
                info.cookie = connection.getHeaderField("Set-Cookie");
                Map<String, String> headers = new LinkedHashMap<String, String>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    // The status line appears under a null key in getHeaderFields and is skipped.
                    if (header.getKey() != null) {
                        headers.put(header.getKey(), NetUtils.joinList(header.getValue(), ","));
                    }
                }
                info.extras = ReportHelper.formatMap(headers);
                break;
            } catch (Throwable t) {
                NetUtils.logError(t);
                // failCount counts failed attempts, and status -1 marks the latest failure; a
                // later success overwrites the status.
                info.failCount++;
                info.status = -1;
                try {
                    // No wait follows the final attempt.
                    if (attempt < config.retry) {
                        Thread.sleep(config.retryWait);
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the wait stops retrying, keeping the failure recorded so
                    // far.
                    break;
                }
            } finally {
                // Each attempt's connection is released in finally, on success and failure alike.
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        // The duration covers every attempt and wait, not only the successful request.
        info.duration = System.currentTimeMillis() - info.startTime;
        return info;
    }

    private static byte[] read(InputStream in, int limit) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        if (in != null) {
            byte[] buffer = new byte[1024];
            int n;
            // The limit is checked before each write, so up to one buffer more than the limit is
            // kept: with limit 1500, 1024 bytes are written, then 1024 more, then the check stops
            // the loop.
            while ((n = in.read(buffer)) != -1 && (limit <= 0 || bos.size() < limit)) {
                bos.write(buffer, 0, n);
            }
            in.close();
        }
        byte[] data = bos.toByteArray();
        // The result is cut back to the limit, so the 2048 bytes of that example become 1500; a
        // limit of 0 or less keeps the whole body.
        return limit > 0 && data.length > limit ? Arrays.copyOf(data, limit) : data;
    }
}
