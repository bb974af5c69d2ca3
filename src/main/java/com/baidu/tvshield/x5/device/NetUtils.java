/*
 * Static helpers shared across the plug-in. Network state comes from ConnectivityManager's active
 * network, and -1 stands for no connection. Host names and IP literals are checked against three
 * precompiled patterns. join and split move lists to and from separator-joined text, and the JSON
 * helpers move them to and from JSONArray. The device id, interface addresses and MAC are read
 * here and used by the request and report code.
 */
package com.baidu.tvshield.x5.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;

/**
 * Network state, name checks and the list, string and JSON conversions that the plug-in shares.
 */
public class NetUtils {
    /**
     * Total length 1 to 253 (lookahead), labels of 1 to 63 characters that start and end
     * alphanumeric, optional trailing dot: "a-b.example" matches, "-a.com" does not.
     */
    private static final Pattern HOST_NAME = Pattern.compile(
            "^(?=.{1,253}$)([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)(\\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*\\.?$");
    private static final Pattern IPV4 = Pattern.compile(
            "^((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)$");
    private static final Pattern IPV6 = Pattern.compile("^[0-9a-fA-F:]*:[0-9a-fA-F:.]*$");

    public static void logError(Throwable t) {
        Log.w("x5", t);
    }

    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /**
     * The ConnectivityManager type of the active connected network, -1 without one.
     */
    public static int getNetworkType(Context context) {
        // Any exception, such as a missing network-state permission, is logged and treated as no
        // network.
        try {
            NetworkInfo info = activeNetwork(context);
            if (info != null && info.isConnected()) {
                return info.getType();
            }
        } catch (Throwable t) {
            logError(t);
        }
        return -1;
    }

    public static boolean isNetworkConnected(Context context) {
        return getNetworkType(context) != -1;
    }

    public static boolean isActiveNetworkWifi(Context context) {
        return getNetworkType(context) == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * A host name of letters, digits and hyphens in dot-separated labels, or an IP literal.
     */
    public static boolean isValidDomain(String domain) {
        return !TextUtils.isEmpty(domain) && (HOST_NAME.matcher(domain).matches() || isIpAddress(domain));
    }

    public static boolean isIpAddress(String host) {
        return !TextUtils.isEmpty(host) && (IPV4.matcher(host).matches() || IPV6.matcher(host).matches());
    }

    public static String stripLineBreaks(String text) {
        // Removes CR and LF everywhere in the text, not only at the ends, then trims; null stays
        // null.
        return text == null ? null : text.replace("\r", "").replace("\n", "").trim();
    }

    /**
     * Null for a null array. Null entries become empty fields.
     */
    public static String join(String[] items, String separator) {
        return items == null ? null : joinList(Arrays.asList(items), separator);
    }

    public static String joinList(List<String> items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) {
                sb.append(separator);
            }
            // Nulls become empty fields: ["a", null, "b"] with "," gives "a,,b", and an empty list
            // gives "".
            sb.append(items.get(i) == null ? "" : items.get(i));
        }
        return sb.toString();
    }

    /**
     * Null for empty text; empty fields are dropped.
     */
    public static String[] split(String text, String separator) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        List<String> parts = new ArrayList<String>();
        // The separator is quoted, so "." or "|" match literally; ",a,,b," gives [a, b], and text
        // made only of separators gives an empty array rather than null.
        for (String part : text.split(Pattern.quote(separator))) {
            if (!TextUtils.isEmpty(part)) {
                parts.add(part);
            }
        }
        return parts.toArray(new String[parts.size()]);
    }

    public static List<String> splitCommaList(String text) {
        String[] parts = split(text, ",");
        // Never null: a fresh modifiable list, empty when nothing is parsed.
        return parts == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(parts));
    }

    public static JSONArray toJsonArray(String[] items) {
        // A null array gives an empty JSONArray here, whereas join returns null.
        return items == null ? new JSONArray() : listToJsonArray(Arrays.asList(items));
    }

    public static JSONArray toJsonArray(List<String> items) {
        return listToJsonArray(items);
    }

    public static JSONArray listToJsonArray(List<String> items) {
        JSONArray array = new JSONArray();
        if (items != null) {
            for (String item : items) {
                array.put(item);
            }
        }
        return array;
    }

    public static String[] fromJsonArray(JSONArray array) {
        if (array == null) {
            return null;
        }
        String[] items = new String[array.length()];
        for (int i = 0; i < items.length; i++) {
            // optString yields "" for a null entry and the string form of non-string values.
            items[i] = array.optString(i);
        }
        return items;
    }

    public static String formatDnsServers(List<String> servers) {
        String text = joinList(servers, ",");
        // "" for a null list, so the result is never null.
        return text == null ? "" : text;
    }

    /**
     * The addresses of this device's interfaces that are up, loopback left out, comma-joined.
     */
    public static String getIpAddressString(Context context) {
        List<String> addresses = new ArrayList<String>();
        try {
            // A failure, including a null interface enumeration, stops the scan but keeps the
            // addresses already gathered.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    String text = address.getHostAddress();
                    // Drops an IPv6 zone suffix: "fe80::1%wlan0" becomes "fe80::1".
                    if (address instanceof Inet6Address && text.indexOf('%') > 0) {
                        text = text.substring(0, text.indexOf('%'));
                    }
                    addresses.add(text);
                }
            }
        } catch (Throwable t) {
            logError(t);
        }
        return joinList(addresses, ",");
    }

    /**
     * The hardware address of the first interface that has one, as colon-separated hex, or "".
     */
    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                if (mac != null && mac.length > 0) {
                    String hex = DeviceIdUtil.bytesToHex(mac, ":", false);
                    // The last character of bytesToHex's output is cut off before returning.
                    return hex.substring(0, hex.length() - 1);
                }
            }
        } catch (Throwable t) {
            logError(t);
        }
        return "";
    }

    public static String getDeviceId(Context context) {
        return DeviceIdUtil.getCuid(context);
    }

    /**
     * The MD5 of the device id, the form sent in the x-device-id header.
     */
    public static String getEncodedDeviceId(Context context) {
        // Hashes the cuid from DeviceIdUtil, so it changes only when that id does.
        return Md5Utils.md5(getDeviceId(context));
    }

    public static String randomString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn with SecureRandom from ShieldHelper.base62Alphabet; length 0
            // gives "".
            sb.append(ShieldHelper.base62Alphabet.charAt(random.nextInt(ShieldHelper.base62Alphabet.length())));
        }
        return sb.toString();
    }
}
