package com.baidu.tvshield.x5.resolver;

import android.content.Context;
import android.util.Pair;

import com.baidu.tvshield.x5.device.NetUtils;
import com.baidu.tvshield.x5.dns.DnsRecord;
import com.baidu.tvshield.x5.dns2.BaseRequest;
import com.baidu.tvshield.x5.dns2.ConfigRequester;

import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The HTTP DNS service at the config server: dns/v1/resolve answers {host: {"ip": [...], "ttl": n}}.
 */
public class ResolverClient {
    private final Context context;

    public ResolverClient(Context context) {
        this.context = context;
    }

    /**
     * Status 1 with one record per answered host, -3 on a timeout, -4 when no host was answered,
     * -2 on other failures. Records carry the network type in networkType. The second try (retry true)
     * waits longer.
     */
    public Pair<Integer, ArrayList<DnsRecord>> queryServers(String[] hosts, boolean retry) {
        try {
            String url = ConfigRequester.create(context).buildSignedUrl(context, "dns/v1/resolve",
                    NetUtils.randomString(16)) + "&dn=" + URLEncoder.encode(NetUtils.join(hosts, ","), "UTF-8");
            BaseRequest request = new BaseRequest(context, null);
            request.setTimeout(retry ? 10 : 5);
            request.setReadTimeout(retry ? 10 : 5);
            JSONObject answer = new JSONObject(request.request(url));
            int type = NetUtils.getNetworkType(context);
            ArrayList<DnsRecord> records = new ArrayList<DnsRecord>();
            for (String host : hosts) {
                JSONObject item = answer.optJSONObject(host);
                if (item != null) {
                    DnsRecord record = new DnsRecord(host, item);
                    record.networkType = type;
                    if (record.hasValidIp()) {
                        records.add(record);
                    }
                }
            }
            return Pair.create(records.isEmpty() ? -4 : 1, records);
        } catch (SocketTimeoutException e) {
            return Pair.create(-3, null);
        } catch (Throwable t) {
            NetUtils.logError(t);
            return Pair.create(-2, null);
        }
    }
}
