/*
 * Reacts to a connectivity change by deciding whether the DNS cache should be refreshed. On Wi-Fi
 * it compares the current SSID with the snapshot in DnsPrefs, and on a change it stores the new
 * SSID, drops the recorded update time for that network type and calls
 * DnsCache.deleteType1Records. It then starts refreshDnsCache on a new thread when the update time
 * for the current type is missing or stale.
 */
package com.baidu.tvshield.x5.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import com.baidu.tvshield.x5.cache.DnsCache;
import com.baidu.tvshield.x5.device.DnsPrefs;
import com.baidu.tvshield.x5.device.DnsResolver;
import com.baidu.tvshield.x5.device.NetUtils;
import com.baidu.tvshield.x5.device.ShieldHelper;

public class ReceiverWork {
	public static final String NETCHANGED_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";

	public static void doNetChanged(final Context context, final Intent intent) {
		try {
			DnsPrefs prefs = new DnsPrefs(context);
			if (NetUtils.isNetworkConnected(context)) {
				int type = NetUtils.getNetworkType(context);
				WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				WifiInfo wifiInfo = wifiManager.getConnectionInfo();
				if (type == ConnectivityManager.TYPE_WIFI) {
					String newSSid = wifiInfo.getSSID();
					String oldSSid = prefs.getWifiSnapshot();
					// An empty SSID never replaces the snapshot, and a null stored snapshot makes
					// the first non-empty SSID count as a change.
					if (!TextUtils.isEmpty(newSSid) && !newSSid.equals(oldSSid)) {
						prefs.setWifiSnapshot(newSSid);
						// 清除前一次更新成功的时间
						DnsResolver.lastUpdateTimes.remove(type);
						// 清除缓存
						DnsCache.getInstance(context).deleteType1Records();
					}
				}

				Long lastUpdated = DnsResolver.lastUpdateTimes.get(type);
				// 30 * 60 * 1000 = 1,800,000 ms. The removal above leaves lastUpdated null here,
				// so a changed SSID always leads to a refresh.
				if (lastUpdated == null || System.currentTimeMillis() - lastUpdated > 30 * 60 * 1000) {
					new Thread() {
						public void run() {
							DnsResolver.getInstance(context).refreshDnsCache();
						}
					}.start();
				}
			}
		} catch (Throwable t) {
			ShieldHelper.reportError(t);
		}
	}
}
