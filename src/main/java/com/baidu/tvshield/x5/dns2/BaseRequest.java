/*
 * Wraps an HttpFetcher to send GET and POST requests, with connect and read timeouts passed
 * through to it. The map-based methods try each entry in turn and stop at the first non-null
 * response. Each failure is reported and remembered, so the last failure can be rethrown when no
 * attempt succeeds.
 */
package com.baidu.tvshield.x5.dns2;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.baidu.tvshield.x5.device.LogHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

public class BaseRequest {
    private Handler handler;
    protected Context context;
    protected HttpFetcher dispatcher;

    public BaseRequest(Context context, Handler handler) {
        dispatcher = new HttpFetcher(context, handler);
        this.context = context;
        this.handler = handler;
    }

    public void setTimeout(int timeout) {
        dispatcher.setConnectTimeout(timeout);
    }

    public void setReadTimeout(int timeout) {
        dispatcher.setReadTimeout(timeout);
    }

    /**
     * Unlike postForm, an empty or null map throws here instead of returning null.
     */
    protected String postFormWithBytes(Map<String, String> hosts, byte[] data) throws Throwable {

        if (hosts == null || hosts.size() <= 0) {
            throw new IllegalArgumentException("postToServerForm request null");
        }

        String ret = null;
        Throwable throwable = null;
        Iterator<Entry<String, String>> it = hosts.entrySet().iterator();
        // The loop stops as soon as an entry yields a non-null result, so later entries are never
        // tried. Each entry's key and value go to postWithHost together with the same data.
        while (it.hasNext() && ret == null) {

            Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                ret = dispatcher.postWithHost(key, value, data);
            } catch (Throwable e) {
                throwable = e;

                LogHelper.report(throwable);

                // A failing entry is logged, and the loop moves on to the next one.
                continue;
            }
        }

        if (ret != null) {
            return ret;
        }

        // This holds the most recent failure. If every attempt returned null without throwing,
        // throwable is still null, and throw raises a NullPointerException.
        throw throwable;
    }

    protected String postWithBytes(String url, byte[] data) throws Throwable {

		if (url == null) {
			throw new IllegalArgumentException("postToServerForm request null");
		}
		return dispatcher.post(url, data);
    }

    /**
     * Returns null for a null or empty URL instead of making a request.
     */
    public String request(String url) throws Throwable {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        return dispatcher.get(url);
    }

    public String postForm(Map<String, String> hosts) throws Throwable {

        if (hosts == null || hosts.size() <= 0) {
            return null;
        }

        String ret = null;
        Throwable throwable = null;
        Iterator<Entry<String, String>> it = hosts.entrySet().iterator();
        while (it.hasNext() && ret == null) {

            Entry<String, String> entry = it.next();
            String key = entry.getKey();
            String value = entry.getValue();
            try {
                // This method uses the GET variant, not a POST, for each entry, and it falls back
                // across entries in the same way as postFormWithBytes.
                ret = dispatcher.getWithHost(key, value);
            } catch (Throwable e) {
                throwable = e;

                LogHelper.report(throwable);

                continue;
            }
        }

        if (ret != null) {
            return ret;
        }

        throw throwable;
    }
}
