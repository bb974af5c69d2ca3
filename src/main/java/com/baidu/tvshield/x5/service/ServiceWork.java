/*
 * Entry points for the actions named by the ACTION_ constants. Most handlers move their work onto
 * a new thread, record a timestamp in DnsPrefs and re-arm through AlarmScheduler with a fixed or
 * prefs-derived interval. handleOneHourWork and handleDetectWork run on the caller's thread.
 * handleDetectWork and handleQueryDM do not re-arm with an interval; handleQueryDM instead books
 * one run at a time computed from DnsHelper.nextRefreshTime.
 */
package com.baidu.tvshield.x5.service;

import android.content.Context;
import android.content.Intent;

import com.baidu.tvshield.x5.cache.DnsCache;
import com.baidu.tvshield.x5.device.AlarmScheduler;
import com.baidu.tvshield.x5.device.DeviceIdUtil;
import com.baidu.tvshield.x5.device.DnsHelper;
import com.baidu.tvshield.x5.device.DnsPrefs;
import com.baidu.tvshield.x5.device.DnsResolver;
import com.baidu.tvshield.x5.device.DnsUtils;
import com.baidu.tvshield.x5.device.NetUtils;
import com.baidu.tvshield.x5.device.ShieldHelper;
import com.baidu.tvshield.x5.network.ReportScheduler;

import java.util.List;

import org.json.JSONObject;

/**
 * Handlers for the scheduled actions. Each periodic handler calls
 * AlarmScheduler.setRepeatingWork with its own action as its last step, so an exception
 * earlier in the run skips that call.
 */
public class ServiceWork {
	public static final String ACTION_HALF_HOUR = "com.baidu.tvshield.x5.action.ha_h";
	public static final String ACTION_ONE_HOUR = "com.baidu.tvshield.x5.action.oa_h";
	public static final String ACTION_DAILY = "com.baidu.tvshield.x5.action.d_y";
	public static final String ACTION_QUERY_DOMAIN = "com.baidu.tvshield.x5.action.qu_do";
	public static final String ACTION_HANDLE_DNS_CHECK = "com.baidu.tvshield.x5.dns.work.ch";
	public static final String ACTION_HANDLE_DETECT = "com.baidu.tvshield.x5.detect.work.act";

	/**
	 * 每半小时工作 - 探测dns以及清除dns缓存。
	 *
	 * @param context
	 * @param intent
	 */
	public static void handleHalfHourWork(final Context context, Intent intent) {
		try {
			new Thread() {
				public void run() {
					try {
						// 清除缓存
						DnsCache.getInstance(context).deleteExpiredRecords();
						DnsResolver.getInstance(context).refreshDnsCache();
						DnsPrefs prefs = new DnsPrefs(context);
						prefs.setLastRecordCheckTime(System.currentTimeMillis());
						// 60 * 30 * 1000 = 1,800,000 ms, or 30 minutes.
						AlarmScheduler.setRepeatingWork(context, ACTION_HALF_HOUR, "handleHalfHourWork", 60 * 30 * 1000, 11, false);
					} catch (Throwable t) {
						ShieldHelper.reportError(t);
					}
				};
			}.start();
		} catch (Throwable t) {
			ShieldHelper.reportError(t);
		}
	}

	/**
	 * 检查DNS是否发生变化。
	 *
	 * @param context
	 * @param intent
	 */
	public static void handleDnsCheckWork(final Context context, Intent intent) {
		try {
			new Thread() {
				public void run() {
					try {
						DnsHelper.resolveAndReport(context);
						DnsPrefs prefs = new DnsPrefs(context);
						prefs.setLastDnsCheckWifiTime(System.currentTimeMillis());
						// 周期性工作 - 有效期最小
						long interval = prefs.getDnsCacheExpire() * 60000L;
						AlarmScheduler.setRepeatingWork(context, ACTION_HANDLE_DNS_CHECK, "handleDnsCheckWork", interval, 22, false);
					} catch (Throwable t) {
						ShieldHelper.reportError(t);
					}
				};
			}.start();
		} catch (Throwable t) {
			ShieldHelper.reportError(t);
		}
	}

	/**
	 * 提交设备标识以进行探测。
	 *
	 * @param context
	 * @param intent
	 */
	public static void handleDetectWork(final Context context, Intent intent) {
		try {
			// The payload holds the single key "zid", set from DeviceIdUtil.getCuid. It is
			// submitted on the caller's thread and never rescheduled here.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("zid", DeviceIdUtil.getCuid(context));
			ReportScheduler.getInstance(context).submit(jsonObject.toString());
		} catch (Throwable t) {
			ShieldHelper.reportError(t);
		}
	}

	/**
	 * 每小时工作 - 刷新dns记录。
	 *
	 * @param context
	 * @param intent
	 */
	public static void handleOneHourWork(final Context context, Intent intent) {
		try {
			// Runs on the caller's thread, so refreshDnsRecords blocks whoever delivered this
			// action.
			DnsHelper.refreshDnsRecords(context);
			DnsPrefs prefs = new DnsPrefs(context);
			prefs.setLastPingTime(System.currentTimeMillis());
			// 60 * 60 * 1000 = 3,600,000 ms, or one hour.
			AlarmScheduler.setRepeatingWork(context, ACTION_ONE_HOUR, "handleOneHourWork", 60 * 60 * 1000, 12, false);
		} catch (Throwable t) {
			ShieldHelper.reportError(t);
		}
	}

	public static void handleDailyWork(final Context context, Intent intent) {
		try {
			new Thread() {
				public void run() {
					try {
						// 设置下次联网时间
						DnsPrefs prefs = new DnsPrefs(context);
						// 24 * 60 * 60 * 1000 = 86,400,000 still fits in an int before it is added
						// to the long clock value.
						prefs.setNextDnsTime(System.currentTimeMillis() + 24 * 60 * 60 * 1000);
						prefs.setDnsLoadMaxCount(0);
						// 获取请求条数
						JSONObject countObj = new JSONObject();
						// The keys run from "-7" through "3", eleven counters in all. Each counter
						// is copied into the report and then reset to 0, so each daily report
						// covers only the counts since the previous run.
						for (int i = -7; i < 4; i++) {
							String key = "" + i;
							countObj.put(key, prefs.getRecordCount(key));
							prefs.setRecordCount(key, 0);
						}

						// getprop is used only when the system-property lookup returns nothing.
						// Key "4" gets the first server found, or "" when both lookups are empty.
						List<String> dnsServers = DnsUtils.getDnsFromSystemProperties();
						if (dnsServers == null || dnsServers.size() <= 0) {
							dnsServers = DnsUtils.getDnsFromGetprop();
						}
						if (dnsServers != null && dnsServers.size() > 0) {
							countObj.put("4", dnsServers.get(0));
						} else {
							countObj.put("4", "");
						}

						countObj.put("988", NetUtils.listToJsonArray(DnsUtils.getDnsServers(context)));
						countObj.put("987", NetUtils.getIpAddressString(context));
						ShieldHelper.sendModuleReport(context, "1005103", countObj);
						// startCheck runs its probe on its own thread, so the long paced probe
						// does not delay the re-arm below.
						DomainProbe.startCheck(context);
						DnsHelper.resolveInBackground(context);
						ShieldHelper.reportDeviceInfo(context);
						prefs = new DnsPrefs(context);
						prefs.setLastDnsProbeTime(System.currentTimeMillis());
						// The same 86,400,000 ms interval as the next-contact time set at the
						// start.
						AlarmScheduler.setRepeatingWork(context, ACTION_DAILY, "handleDailyWork", 24 * 60 * 60 * 1000, 13, false);
					} catch (Throwable t) {
						ShieldHelper.reportError(t);
					}
				};
			}.start();
		} catch (Throwable t) {
			ShieldHelper.reportError(t);
		}
	}

	public static void handleQueryDM(final Context context, Intent intent) {
		try {
			new Thread() {
				@Override
				public void run() {
					try {
						DnsHelper.updateDomainList(context);
						long nextTime = DnsHelper.nextRefreshTime(context);
						// -1 leaves the action unscheduled. Any other value is shifted by a random
						// delay from ShieldHelper before it is booked.
						if (nextTime != -1) {
							long delay = ShieldHelper.randomDelayMillis();
							AlarmScheduler.scheduleQueryWork(context, ACTION_QUERY_DOMAIN, false, nextTime + delay);
						}
					} catch (Throwable t) {
						ShieldHelper.reportError(t);
					}
				}

			}.start();
		} catch (Throwable t) {
			ShieldHelper.reportError(t);
		}
	}
}
