/*
 * Builds numbered-key JSON reports and hands them by reflection to a report class. It also gathers
 * the network facts those reports carry and schedules periodic jobs. The timed report builders
 * fill a module section and pass it to sendModuleReport, which wraps it with a common section
 * (time, app key, channel, version, module id) and calls sendRawReport. reportStartup chains a
 * reflective startup call, a background DNS resolve and a device-info report. scheduleWorks first
 * registers repeating alarms, then, for each of four jobs, runs it now if its interval has passed
 * since the time recorded in DnsPrefs, or sets a one-shot alarm for the remainder. Other helpers
 * read DNS servers from three sources, classify the active network and wrap hostname verification.
 */
package com.baidu.tvshield.x5.device;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.tvshield.ac.FI;
import com.baidu.tvshield.x5.EngineImpl;
import com.baidu.tvshield.x5.MyApplication;
import com.baidu.tvshield.x5.service.ServiceWork;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;
import java.util.StringTokenizer;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShieldHelper {
   private static Resources resources = null;
   /**
    * Sixty-two characters: ten digits, then lower-case letters, then upper-case letters.
    */
   static String base62Alphabet =
    "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
   
   public static String getChannelId(Context context) {
      // Returns the value held in MyApplication.versionName; the context is not used.
      return MyApplication.versionName;
   }

   public static String getVersionName(Context context) {
      try {
         // Any failure, such as the package not being found, is logged and yields "".
         return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (Throwable e) {
         NetUtils.logError(e);
         return "";
      }
   }

   public static void reportError(Throwable th) {
      LogHelper.report(th);
   }

   public static String getAppKey() {
      // A null key becomes "" so callers can concatenate it or put it into JSON without a null
      // check; getSecKey does the same for the secret key.
      if (EngineImpl.sAppkey != null) {
         return EngineImpl.sAppkey;
      }
      return "";
   }

   public static String getSecKey() {
      if (EngineImpl.sSecKey != null) {
         return EngineImpl.sSecKey;
      }
      return "";
   }

   public static int sendModuleReport(
      Context ctx, String moduleId, JSONObject moduleData) {
      try {
         JSONObject reportData = new JSONObject();
         JSONObject common = new JSONObject();
         // In the common section, "0" is the current time in milliseconds as a string, "3" the app
         // key, "4" to "7" fixed zeros here, "8" the channel, "9" the version and "10" the module
         // id.
         common.put("0", Long.toString(System.currentTimeMillis()));
         common.put("1", "");
         common.put("2", "");
         common.put("3", "" + getAppKey());
         common.put("4", 0);
         common.put("5", 0);
         common.put("6", 0);
         common.put("7", 0);

         String channelId = "";
         String partnerId = MyApplication.versionName;
         String cooperationId = MyApplication.shieldName;
         // An empty shieldName falls back to "tvshield_x5" for key "8", and an empty versionName
         // is sent as "0" in key "9". Key "8" gets the same value in both branches.
         if (TextUtils.isEmpty(cooperationId)) {
            channelId = "tvshield_x5";
         } else {
            channelId = cooperationId;
         }

         if (TextUtils.isEmpty(partnerId)) {
            common.put("8", channelId);
            common.put("9", "0");
         } else {
            common.put("8", channelId);
            common.put("9", partnerId);
         }

         common.put("10", moduleId);
         reportData.put("Common_section", common);
         reportData.put("Module_section", moduleData);

         // The result is sendRawReport's, which is 0 whether or not delivery works, so -1 comes
         // only from an exception while building the JSON here.
         return sendRawReport(ctx, reportData.toString());
      } catch (Throwable e) {
         NetUtils.logError(e);
         return -1;
      }
   }

   public static int sendModuleReportWithType(
      Context ctx,
      String moduleId,
      JSONObject moduleData,
      int reportType) {
      try {
         JSONObject reportData = new JSONObject();
         JSONObject common = new JSONObject();
         common.put("0", Long.toString(System.currentTimeMillis()));
         common.put("1", "");
         common.put("2", "");
         common.put("3", "" + getAppKey());
         common.put("4", 0);
         common.put("5", 0);
         common.put("6", 0);
         // This differs from sendModuleReport in two ways: reportType goes under key "7", and two
         // device ids are added under "998" and "999" of moduleData.
         common.put("7", reportType);

         String channelId = "";
         String partnerId = MyApplication.versionName;
         String cooperationId = MyApplication.shieldName;
         if (TextUtils.isEmpty(cooperationId)) {
            channelId = "tvshield_x5";
         } else {
            channelId = cooperationId;
         }

         if (TextUtils.isEmpty(partnerId)) {
            common.put("8", channelId);
            common.put("9", "0");
         } else {
            common.put("8", channelId);
            common.put("9", partnerId);
         }

         common.put("10", moduleId);
         // These puts change the caller's moduleData object, so a reused object carries the ids
         // into later reports.
         moduleData.put("998", NetUtils.getEncodedDeviceId(ctx));
         moduleData.put("999", NetUtils.getDeviceId(ctx));
         reportData.put("Common_section", common);
         reportData.put("Module_section", moduleData);

         return sendRawReport(ctx, reportData.toString());
      } catch (Throwable e) {
         NetUtils.logError(e);
         return -1;
      }
   }

   public static int sendTimedReport(
      Context ctx,
      String moduleId,
      long startTimeMs,
      int statusCode,
      int subCode,
      String detail,
      long endTimeMs) {
      try {
         JSONObject fields = new JSONObject();
         // Key "4" is the duration endTimeMs - startTimeMs; for example, start 1000 and end 1750
         // give 750. Keys "6", "988" and "987" add network type, DNS list and IP address from
         // NetUtils and DnsUtils.
         fields.put("0", startTimeMs);
         fields.put("1", statusCode);
         fields.put("2", subCode);

         // Key "3" is left out for null or empty detail rather than sent as "".
         if (!TextUtils.isEmpty(detail)) {
            fields.put("3", detail);
         }

         fields.put("4", endTimeMs - startTimeMs);
         fields.put("6", NetUtils.getNetworkType(ctx));
         fields.put("988", NetUtils.formatDnsServers(DnsUtils.getDnsServers(ctx)));
         fields.put("987", NetUtils.getIpAddressString(ctx));

         return sendModuleReport(ctx, moduleId, fields);
      } catch (Throwable e) {
         NetUtils.logError(e);
         return -1;
      }
   }

   public static int sendTimedArrayReport(
      Context ctx,
      String moduleId,
      long startTimeMs,
      int statusCode,
      int subCode,
      JSONArray detailArray,
      String extra,
      long endTimeMs) {
      try {
         JSONObject fields = new JSONObject();
         fields.put("0", startTimeMs);
         fields.put("1", statusCode);
         fields.put("2", subCode);

         // Unlike sendTimedReport, key "3" holds a JSON array and is added only when the array has
         // at least one element. An optional extra string goes under "5".
         if (detailArray != null && detailArray.length() > 0) {
            fields.put("3", detailArray);
         }

         fields.put("4", endTimeMs - startTimeMs);

         if (!TextUtils.isEmpty(extra)) {
            fields.put("5", extra);
         }

         fields.put("6", NetUtils.getNetworkType(ctx));
         fields.put("988", NetUtils.formatDnsServers(DnsUtils.getDnsServers(ctx)));
         fields.put("987", NetUtils.getIpAddressString(ctx));

         return sendModuleReport(ctx, moduleId, fields);
      } catch (Throwable e) {
         NetUtils.logError(e);
         return -1;
      }
   }

   public static int sendTimedObjectReport(
      Context ctx,
      String moduleId,
      long startTimeMs,
      int statusCode,
      int subCode,
      JSONObject detailObj,
      String extra,
      long endTimeMs) {
      try {
         JSONObject fields = new JSONObject();
         fields.put("0", startTimeMs);
         fields.put("1", statusCode);
         fields.put("2", subCode);

         // Here key "3" is any non-null object, even an empty one.
         if (detailObj != null) {
            fields.put("3", detailObj);
         }

         fields.put("4", endTimeMs - startTimeMs);

         if (!TextUtils.isEmpty(extra)) {
            fields.put("5", extra);
         }

         fields.put("6", NetUtils.getNetworkType(ctx));
         fields.put("988", NetUtils.formatDnsServers(DnsUtils.getDnsServers(ctx)));
         fields.put("987", NetUtils.getIpAddressString(ctx));

         return sendModuleReport(ctx, moduleId, fields);
      } catch (Throwable e) {
         NetUtils.logError(e);
         return -1;
      }
   }

   public static int sendRawReport(Context ctx, String data) {
      try {
         // The report class is found by name at run time. If it is absent or its methods differ,
         // the exception is logged and 0 is still returned.
         Class<?> reportClass = Class.forName("com.baidu.tvshield.rp.Report");
         Method getInstance =
          reportClass.getDeclaredMethod("getInstance", new Class[] { Context.class });
         // The class object is passed as receiver, which Method.invoke ignores for a static
         // method. A null instance skips the send without any log.
         Object reportInstance = getInstance.invoke(reportClass, ctx);
         if (reportInstance != null) {
            Method s =
             reportClass.getDeclaredMethod("s", new Class[] { String.class });
            s.invoke(reportInstance, data);
         }
         return 0;
      } catch (Throwable e) {
         NetUtils.logError(e);
         return 0;
      }
   }

   public static int reportStartup(Context ctx) {
      try {
         Class<?> reportClass = Class.forName("com.baidu.tvshield.rp.Report");
         Method getInstance =
          reportClass.getDeclaredMethod("getInstance", new Class[] { Context.class });
         Object reportInstance = getInstance.invoke(reportClass, ctx);
         if (reportInstance != null) {
            Method i = reportClass.getDeclaredMethod("i", new Class[] {
                String.class,
                String.class,
                String.class,
                String.class,
                String.class
            });
            String channelId = MyApplication.shieldName;
            String versionName = MyApplication.versionName;
            String partnerId = MyApplication.packageName;
            String action = "1005003";
            String params = "1005002";
            // Arguments go in the order shieldName, packageName, versionName, then two fixed codes.
            // The reflected method must take exactly five String parameters.
            i.invoke(reportInstance, channelId, partnerId, versionName, action, params);
         }
      } catch (Throwable e) {
         NetUtils.logError(e);
      }

      // The DNS resolve and device-info report run even when the reflective startup call fails,
      // because they come after the catch.
      DnsHelper.resolveInBackground(ctx);
      reportDeviceInfo(ctx);
      return 0;
   }

   public static void reportDeviceInfo(Context ctx) {
      try {
         JSONObject deviceInfo = new JSONObject();
         // An empty or null MAC is sent as "" so key "0" is always present. Key "1" is the cached
         // id from DeviceIdUtil.getCuid, sent with report type 0 under module "1005108".
         String mac = NetUtils.getMacAddress(ctx);
         if (!TextUtils.isEmpty(mac)) {
            deviceInfo.put("0", mac);
         } else {
            deviceInfo.put("0", "");
         }
         deviceInfo.put("1", DeviceIdUtil.getCuid(ctx));
         sendModuleReportWithType(ctx, "1005108", deviceInfo, 0);
      } catch (Throwable th) {
         reportError(th);
      }
   }

   public static byte[] encrypt(byte[] key, byte[] data) {
      try {
         // The class is loaded by name on each call and its instance cast to FI. The arguments are
         // forwarded as data then key, the reverse of this method's parameter order, and any
         // failure gives null.
         Class<?> fClass = Class.forName("com.baidu.tvshield.ac.F");
         Method getInstance = fClass.getDeclaredMethod("getInstance", new Class[0]);
         Object instance = getInstance.invoke(fClass);
         FI fi = (FI)instance;
         return fi.ae(data, key);
      } catch (Throwable e) {
          NetUtils.logError(e);
         return null;
      }
   }

   public static byte[] decrypt(byte[] key, byte[] data) {
      try {
         // Mirrors encrypt, with the same reflective lookup, argument order and null result on
         // failure.
         Class<?> fClass = Class.forName("com.baidu.tvshield.ac.F");
         Method getInstance = fClass.getDeclaredMethod("getInstance", new Class[0]);
         Object instance = getInstance.invoke(fClass);
         FI fi = (FI)instance;
         return fi.ad(data, key);
      } catch (Throwable e) {
          NetUtils.logError(e);
         return null;
      }
   }

   /**
    * Signature over prefix + timestamp + suffix.
    */
   public static String computeSignature(String prefix, String suffix, long timestamp) throws UnsupportedEncodingException {
      // The timestamp is printed in decimal between the two strings; for example, "a", "b" and 5
      // give the input "a5b".
      String data = prefix + timestamp + suffix;
      return Md5Utils.md5(data);
   }

   public static String loadStoredConfig(Context ctx) {
    try {
        // MyApplication.configKey is Base64-decoded and decrypted with AesCipher2 under a fixed
        // key. Any failure along the way yields "".
        byte[] encrypted = Base64.decode(MyApplication.configKey, Base64.DEFAULT);
        String key = "30212102dicudiab";
        byte[] keyBytes = key.getBytes();
        byte[] decrypted = AesCipher2.decrypt(encrypted, keyBytes);
        return new String(decrypted);
    } catch (Throwable e) {
        return "";
    }
   }

   public static long getHourTimestamp(int hour) {
      // Example: hour 3 called at 15:20 gives today's 03:00, which has already passed. Hour 24 or
      // more rolls into a later day because Calendar is lenient by default.
      Calendar calendar = Calendar.getInstance();
      // The given hour of today's date. Milliseconds keep their current value.
      calendar.set(Calendar.HOUR_OF_DAY, hour);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.SECOND, 0);
      return calendar.getTimeInMillis();
   }

   public static long randomDelayMillis() {
      Random random = new Random();
      // nextInt(29) yields 0 to 28, so the delay is a whole number of minutes from 0 to 28, at
      // most 1,680,000 ms. The product fits in an int before widening to long.
      return random.nextInt(29) * 60 * 1000;
   }

   public static ArrayList<String> getSystemDnsServers() {
      ArrayList<String> dnsList = new ArrayList<String>();

      try {
         // SystemProperties is reached by reflection, and its static get is invoked with a null
         // receiver for each of the four net.dns properties.
         Class<?> spClass = Class.forName("android.os.SystemProperties");
         Method getProp = spClass.getMethod("get", new Class[] { String.class });
         String[] propNames = new String[] { "net.dns1", "net.dns2", "net.dns3", "net.dns4" };

         for (int i = 0; i < propNames.length; ++i) {
            String addr = (String)getProp.invoke(null, new Object[] { propNames[i] });
            // A value is kept only if it looks like dotted IPv4 or lower-case colon-separated IPv6
            // and is not already listed, so the order follows net.dns1 to net.dns4. A reflection
            // failure returns null rather than an empty list.
            if (addr != null && (
               addr.matches("^\\d+(\\.\\d+){3}$") || addr.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$"))
               && !dnsList.contains(addr)) {
               dnsList.add(addr);
            }
         }

         return dnsList;
      } catch (Throwable e) {
         reportError(e);
         return null;
      }
   }

   public static ArrayList<String> getDnsServersFromGetprop() {
      java.io.InputStream inputStream = null;
      InputStreamReader reader = null;
      Process process = null;

      try {
         ArrayList<String> dnsList = new ArrayList<String>();
         process = Runtime.getRuntime().exec("getprop");
         inputStream = process.getInputStream();
         reader = new InputStreamReader(inputStream);
         BufferedReader bufferedReader = new BufferedReader(reader);

         for (String line = bufferedReader.readLine(); line != null; line = bufferedReader.readLine()) {
            // Any exception while parsing, such as a matching key with no value token, ends the
            // scan and returns null.
            StringTokenizer tokenizer = new StringTokenizer(line, ":");
            String key = tokenizer.nextToken();
            if (key.indexOf("net.dns") > -1) {
               String value = tokenizer.nextToken();
               value = value.replaceAll("[ \\[\\]]", "");
               if ((value.matches("^\\d+(\\.\\d+){3}$") || value.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$"))
                  && !dnsList.contains(value)) {
                  dnsList.add(value);
               }
            }
         }

         // The streams are closed in finally on either return.
         return dnsList;
      } catch (Throwable e) {
         reportError(e);
         return null;
      } finally {
         // Destroying the process first ends getprop even if its output was not read to the end,
         // and each close failure is reported without skipping the next close.
         if (process != null) {
            process.destroy();
         }
         if (inputStream != null) {
            try {
               inputStream.close();
            } catch (IOException ex) {
               reportError(ex);
            }
         }

         if (reader != null) {
            try {
               reader.close();
            } catch (IOException ex) {
               reportError(ex);
            }
         }

      }
   }

   private static boolean isValidIp(String ip) {
      return ip.matches("^\\d+(\\.\\d+){3}$") || ip.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$");
   }

   public static ArrayList<String> getDhcpDnsServers(Context ctx) {
      try {
         // Without ACCESS_WIFI_STATE, or when no DHCP info is available, the result is null rather
         // than an empty list.
         if (!PermissionUtils.checkPermissions(ctx, new String[] { "android.permission.ACCESS_WIFI_STATE" })) {
            return null;
         }

         WifiManager wifiMgr = (WifiManager)ctx.getSystemService(Context.WIFI_SERVICE);
         DhcpInfo dhcpInfo = wifiMgr.getDhcpInfo();
         if (dhcpInfo == null) {
            return null;
         }

         ArrayList<String> dnsList = new ArrayList<String>();
         String dns1 = DnsUtils.intToIp(dhcpInfo.dns1);
         if (isValidIp(dns1)) {
            dnsList.add(dns1);
         }

         String dns2 = DnsUtils.intToIp(dhcpInfo.dns2);
         // dns2 is added only when it is valid and differs from dns1, so a duplicate pair yields
         // one entry.
         if (isValidIp(dns2) && !dns1.equals(dns2)) {
            dnsList.add(dns2);
         }

         return dnsList;
      } catch (Throwable e) {
         reportError(e);
         return null;
      }
   }

   public static void applyHostnameVerifier(HttpsURLConnection conn, final URL url, final String originalHost) {
      // The replacement verifier accepts the session if the platform's default verifier matches
      // originalHost or, failing that, the URL's host. A null url rejects every handshake, and a
      // connection whose URL host differs from originalHost still passes when the certificate fits
      // originalHost.
      conn.setHostnameVerifier(new HostnameVerifier() {
         @Override
         public boolean verify(String hostname, SSLSession session) {
            if (url == null) {
               return false;
            } else {
               HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
               if (!TextUtils.isEmpty(originalHost) && defaultVerifier.verify(originalHost, session)) {
                  return true;
               }
               String urlHost = url.getHost();
               return !TextUtils.isEmpty(urlHost) && defaultVerifier.verify(urlHost, session);
            }
         }
      });
   }

   public static int getNetworkType(Context ctx) {
      try {
         // Result codes: -1 for no permission, no manager, no info or no connected network; 2 for
         // Wi-Fi; for mobile, 4 for 2G-era subtypes, 8 for 3G-era, 16 for LTE and 1 for any other;
         // 0 for any other connected type. The first connected entry in the array decides.
         if (!PermissionUtils.checkPermissions(ctx, new String[] { "android.permission.ACCESS_NETWORK_STATE" })) {
            return -1;
         }

         ConnectivityManager connMgr = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
         if (connMgr == null) {
            return -1;
         }

         NetworkInfo[] networkInfos = connMgr.getAllNetworkInfo();
         if (networkInfos == null) {
            return -1;
         }

         for (int i = 0; i < networkInfos.length; ++i) {
            if (networkInfos[i].getState() == NetworkInfo.State.CONNECTED) {
               if (networkInfos[i].getType() == ConnectivityManager.TYPE_WIFI) {
                  return 2;
               }

               if (networkInfos[i].getType() == ConnectivityManager.TYPE_MOBILE) {
                  switch (networkInfos[i].getSubtype()) {
                     case TelephonyManager.NETWORK_TYPE_GPRS:
                     case TelephonyManager.NETWORK_TYPE_EDGE:
                     case TelephonyManager.NETWORK_TYPE_CDMA:
                     case TelephonyManager.NETWORK_TYPE_1xRTT:
                     case TelephonyManager.NETWORK_TYPE_IDEN:
                        return 4;
                     case TelephonyManager.NETWORK_TYPE_UMTS:
                     case TelephonyManager.NETWORK_TYPE_EVDO_0:
                     case TelephonyManager.NETWORK_TYPE_EVDO_A:
                     case TelephonyManager.NETWORK_TYPE_HSDPA:
                     case TelephonyManager.NETWORK_TYPE_HSUPA:
                     case TelephonyManager.NETWORK_TYPE_HSPA:
                     case TelephonyManager.NETWORK_TYPE_EVDO_B:
                     case TelephonyManager.NETWORK_TYPE_EHRPD:
                     case TelephonyManager.NETWORK_TYPE_HSPAP:
                        return 8;
                     case TelephonyManager.NETWORK_TYPE_LTE:
                        return 16;
                     default:
                        return 1;
                  }
               }

               return 0;
            }
         }
      } catch (Throwable e) {
          NetUtils.logError(e);
      }

      return -1;
   }

   public static void scheduleWorks(Context ctx) {
      try {
         // Repeating alarms are set first. The checks below then run any overdue job at once, or
         // add a one-shot alarm for the rest of its interval.
         registerAlarms(ctx);
         DnsPrefs prefs = new DnsPrefs(ctx);
         long lastHalfHour = prefs.getLastRecordCheckTime();
         long now = System.currentTimeMillis();
         long elapsed = now - lastHalfHour;
         if (elapsed >= 1800000L) {
            ServiceWork.handleHalfHourWork(ctx, null);
         } else {
            long remaining = 1800000L - elapsed;
            if (remaining > 0L) {
               // The job is not due yet, so a one-shot alarm fires after the rest of the interval.
               // Example: 10 minutes elapsed gives elapsed 600000 and a wait of 1200000 ms. If the
               // clock moved back, elapsed is negative and the wait is longer than a full
               // interval. Request codes 11, 12, 13 and 22 match the ones used in registerAlarms.
               AlarmScheduler.setRepeatingWork(ctx, ServiceWork.ACTION_HALF_HOUR, "handleHalfHourWork", remaining, 11, false);
            }
         }

         // The hourly job follows the same pattern, timed from DnsPrefs' last ping time: 3600000
         // ms is one hour, with request code 12.
         long lastHour = prefs.getLastPingTime();
         now = System.currentTimeMillis();
         elapsed = now - lastHour;
         if (elapsed >= 3600000L) {
            ServiceWork.handleOneHourWork(ctx, null);
         } else {
            long remaining = 3600000L - elapsed;
            if (remaining > 0L) {
               AlarmScheduler.setRepeatingWork(ctx, ServiceWork.ACTION_ONE_HOUR, "handleOneHourWork", remaining, 12, false);
            }
         }

         // The daily job uses 86400000 ms, which is 24 hours, timed from the last DNS probe, with
         // request code 13.
         long lastDay = prefs.getLastDnsProbeTime();
         now = System.currentTimeMillis();
         elapsed = now - lastDay;
         if (elapsed >= 86400000L) {
            ServiceWork.handleDailyWork(ctx, null);
         } else {
            long remaining = 86400000L - elapsed;
            if (remaining > 0L) {
               AlarmScheduler.setRepeatingWork(ctx, ServiceWork.ACTION_DAILY, "handleDailyWork", remaining, 13, false);
            }
         }

         long lastCheckTime = prefs.getLastDnsCheckWifiTime();
         now = System.currentTimeMillis();
         // The DNS check interval is getDnsCacheExpire minutes times 60000; for example, 30 gives
         // 1800000 ms. With an interval of zero or less, the job runs at once whenever elapsed is
         // not negative.
         long intervalMs = (new DnsPrefs(ctx)).getDnsCacheExpire() * 60000L;
         elapsed = now - lastCheckTime;
         if (elapsed >= intervalMs) {
            ServiceWork.handleDnsCheckWork(ctx, null);
         } else {
            long remaining = intervalMs - elapsed;
            if (remaining > 0L) {
               AlarmScheduler.setRepeatingWork(ctx, ServiceWork.ACTION_HANDLE_DNS_CHECK, "handleDnsCheckWork", remaining, 22, false);
            }
         }
      } catch (Throwable e) {
          reportError(e);
      }
   }

   public static void registerAlarms(Context ctx) {
      try {
         // Each job is registered with the same action and request code that scheduleWorks uses,
         // with the final flag true here and false there. The DNS-check interval is read again
         // from DnsPrefs in minutes.
         AlarmScheduler.setRepeatingWork(ctx, ServiceWork.ACTION_HALF_HOUR, "handleHalfHourWork", 1800000L, 11, true);
         AlarmScheduler.setRepeatingWork(ctx, ServiceWork.ACTION_ONE_HOUR, "handleOneHourWork", 3600000L, 12, true);
         AlarmScheduler.scheduleDailyWork(ctx, ServiceWork.ACTION_DAILY, true);
         AlarmScheduler.setRepeatingWork(ctx, ServiceWork.ACTION_HANDLE_DNS_CHECK, "handleDnsCheckWork", (new DnsPrefs(ctx)).getDnsCacheExpire() * 60000L, 22, true);
         // The domain query starts at DnsHelper.nextRefreshTime plus randomDelayMillis, so the
         // start point varies by up to 28 minutes between calls.
         AlarmScheduler.scheduleQueryWork(ctx, ServiceWork.ACTION_QUERY_DOMAIN, true, DnsHelper.nextRefreshTime(ctx) + randomDelayMillis());
      } catch (Throwable th) {
         reportError(th);
      }
   }
}
