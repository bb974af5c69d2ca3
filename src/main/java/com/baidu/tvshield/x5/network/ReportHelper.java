/*
 * Builds JSON reports and hands them as strings to a report class loaded by reflection. sendReport
 * turns a ReportInfo into a module object with numbered keys. sendJsonReport wraps that object
 * with a common header section and device ids, then passes the text to sendRawReport.
 * sendRawReport looks up the Report instance and calls its s(String) method. Errors are reported
 * through ShieldHelper rather than thrown.
 */
package com.baidu.tvshield.x5.network;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.tvshield.x5.device.ByteEncoder;
import com.baidu.tvshield.x5.device.DnsUtils;
import com.baidu.tvshield.x5.device.NetUtils;
import com.baidu.tvshield.x5.device.ShieldHelper;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONObject;

public class ReportHelper {

	public ReportHelper() {
	}

	/**
	 * Joins entries as "key:value" lines separated by CRLF. For example, {a=1, b=2} gives
	 * "a:1\r\nb:2". The order follows the map's iteration order.
	 */
	public static String formatMap(Map<String, String> extra) {
		try {
			if (extra == null || extra.size() == 0) {
				return "";
			}
			Set<Entry<String, String>> entrys = extra.entrySet();
			StringBuffer buff = new StringBuffer();
			for (Entry<String, String> entry : entrys) {
				buff.append(entry.getKey() + ":" + entry.getValue());
				buff.append("\r\n");
			}
			// Cuts off the separator added after the last entry.
			return buff.substring(0, buff.length() - "\r\n".length());
		} catch (Throwable e) {
			ShieldHelper.reportError(e);
		}
		return "";
	}

	/**
	 * Returns whatever sendRawReport returns, or -1 if building the JSON throws.
	 */
	public static int sendJsonReport(Context context, String appKey, JSONObject moduleObj) {
		try {

			JSONObject jsonReport = new JSONObject();

			JSONObject head_section = new JSONObject();
			head_section.put("0", Long.toString(System.currentTimeMillis())); // 时间戳
			head_section.put("1", "");
			head_section.put("2", "");
			head_section.put("3", String.valueOf(ShieldHelper.getAppKey())); // appKey
			head_section.put("4", 0);
			head_section.put("5", NetUtils.getNetworkType(context)); // network
																		// type
			head_section.put("6", 0);
			head_section.put("7", "");

			if (TextUtils.isEmpty("tvshield_x5")) {
				head_section.put("8", "x5");
			} else {
				head_section.put("8", "tvshield_x5");
			}
			if (TextUtils.isEmpty("1.0.0")) {
				head_section.put("9", "0");
			} else {
				head_section.put("9", "1.0.0");
			}

			// The app key passed in goes under "10", while "3" holds the one from ShieldHelper.
			head_section.put("10", appKey); // appKey

			// device info section
			moduleObj.put("998", NetUtils.getEncodedDeviceId(context));
			// These puts change the caller's moduleObj, so the device ids stay in it after the
			// call.
			moduleObj.put("999", NetUtils.getDeviceId(context));

			jsonReport.put("Common_section", head_section);
			jsonReport.put("Module_section", moduleObj);

			return sendRawReport(context, jsonReport.toString());
		} catch (Throwable e) {
			ShieldHelper.reportError(e);
		}
		return -1;
	}

	/**
	 * Always returns 0, even when the report class is missing or the call fails. The error is only
	 * reported.
	 */
	public static int sendRawReport(Context context, String reportData) {
		try {
			// invoke: com.baidu.tvshield.rp.Report中的getInstance(context);
			Class<?> reportClass = Class.forName("com.baidu.tvshield.rp.Report");
			Method getInstanceFuc = reportClass.getDeclaredMethod("getInstance", new Class<?>[] { Context.class });
			// The Report instance is obtained through getInstance(Context). The s call is skipped
			// if it returns null.
			Object repIns = getInstanceFuc.invoke(reportClass, context); // com.baidu.tvshield.rp.Report实例

			if (repIns != null) {
				// invoke: com.baidu.tvshield.rp.Report中的s(String a)
				Method sFuc = reportClass.getDeclaredMethod("s", new Class<?>[] { String.class });
				sFuc.invoke(repIns, reportData);
			}

		} catch (Throwable e) {
			ShieldHelper.reportError(e);
		}
		return 0;
	}

	public static void sendReport(Context context, ReportInfo info) {
		try {
			JSONObject object = new JSONObject();
			// Each field has its own try, so one field that fails to serialize is reported and
			// skipped rather than dropping the whole report. With org.json, putting a null value
			// removes the key, so null fields are left out.
			try {
				object.put("0", info.startTime);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("1", info.appName);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("2", info.appVersion);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("3", info.retryCount);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("4", info.packageName);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("5", NetUtils.listToJsonArray(info.hosts));
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("6", info.extras);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("7", info.status);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("8", info.pluginType);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("9", info.deviceId);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("10", info.model);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("11", info.osVersion);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("12", info.certChain);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			object.put("13", "");
			try {
				object.put("14", info.channel);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("15", info.pluginList);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("16", info.loadCount);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("17", info.brand);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			object.put("18", "");
			object.put("19", "");
			try {
				object.put("20", info.failCount);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			object.put("21", "");
			try {
				object.put("22", info.duration);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			try {
				object.put("23", info.priority);
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			
			try {
				// The session id is run through ByteEncoder and then Base64-encoded with NO_WRAP,
				// which adds no line breaks. A null sessionId throws here, so key "24" is left
				// out.
				object.put("24", new String(Base64.encode(ByteEncoder.encode(info.sessionId.getBytes()), Base64.NO_WRAP)));
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}
			
			try {
				// A null payload is sent as an empty string rather than omitted, unlike a null
				// sessionId.
				if (info.payload != null) {
					object.put("25", new String(Base64.encode(ByteEncoder.encode(info.payload), Base64.NO_WRAP)));
				} else {
					object.put("25", "");
				}
			} catch (Throwable e1) {
				ShieldHelper.reportError(e1);
			}

			// The cookie is added only when it is non-empty.
			if (!TextUtils.isEmpty(info.cookie)) {
				object.put("26", info.cookie);
			}
			// Adds the device's DNS servers as a JSON array under "988" and its IP address string
			// under "987".
			object.put("988", NetUtils.toJsonArray(DnsUtils.getDnsServers(context)));
			object.put("987", NetUtils.getIpAddressString(context));
			
			// Sent with a fixed app key, which goes into the header under "10".
			sendJsonReport(context, "1005109", object);
		} catch (Throwable e) {
			ShieldHelper.reportError(e);
		}

	}
}
