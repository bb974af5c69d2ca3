/*
 * Collects the device's DNS server addresses from several sources: the active network's link
 * properties on API 21+, the hidden SystemProperties class through reflection, and the output of
 * the getprop command. getDnsServers takes the active network's pair and, when that is empty,
 * falls through ShieldHelper's DHCP, system and getprop helpers until one yields entries. It also
 * turns a packed int into dotted IPv4 text and resolves host names to address strings. Most
 * methods catch throwables, report them through ShieldHelper and return null instead of throwing.
 */
package com.baidu.tvshield.x5.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class DnsUtils {
    /**
     * 取出dns
     */
    public static ArrayList<String> getDnsFromSystemProperties() {
        ArrayList<String> list = new ArrayList<String>();
        try {
            // Reads net.dns1 to net.dns4 through the hidden static SystemProperties.get found by
            // reflection, so invoke gets null as its target.
            Method getMethod = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String[] keys = {"net.dns1", "net.dns2", "net.dns3", "net.dns4"};
            for (int i = 0; i < keys.length; i++) {
                String dnsip = (String) getMethod.invoke(null, keys[i]);
                if (dnsip != null &&
                        (dnsip.matches("^\\d+(\\.\\d+){3}$") || dnsip.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$"))) {
                    if (!list.contains(dnsip))
                        list.add(dnsip);
                }
            }
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
            return null;
        }
        return list;
    }
    /**
     * 取出dns
     */
    public static ArrayList<String> getDnsFromGetprop() {
        ArrayList<String> list = new ArrayList<String>();
        Process process = null ;
        InputStream is = null;
        InputStreamReader isr = null;
        BufferedReader bufferReader = null;
        try {
            // Runs the getprop command and parses its output line by line.
            process = Runtime.getRuntime().exec("getprop");
            is = process.getInputStream();
            isr = new InputStreamReader(is);
            bufferReader = new BufferedReader(isr);
            String line = null;
            while ((line = bufferReader.readLine()) != null) {
                StringTokenizer st = new StringTokenizer(line, ":");
                String key = st.nextToken();
                // Any key containing net.dns is considered; values that fail both address patterns
                // are skipped, as are repeats.
                if (key.indexOf("net.dns") > -1) {
                    String dnsip = st.nextToken();// 有脏数据，去空格,[]
                    dnsip = dnsip.replaceAll("[ \\[\\]]", "");

                    if (!dnsip.matches("^\\d+(\\.\\d+){3}$") && !dnsip.matches("^[0-9a-f]+(:[0-9a-f]*)+:[0-9a-f]+$")) {
                        continue;
                    }

                    if (list.contains(dnsip))
                        continue;
                    list.add(dnsip);
                }
            }
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
            return null;
        } finally {
            // The child process is destroyed and the streams are closed whether parsing succeeded
            // or not.
            if (process != null) {
                process.destroy();
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    ShieldHelper.reportError(e);
                }
            }
            if (isr != null) {
                try {
                    isr.close();
                } catch (IOException e) {
                    ShieldHelper.reportError(e);
                }
            }
        }
        return list;
    }

    public static String intToIp(int i) {

        return ( i & 0xFF) + "." +
                ((i >> 8 ) & 0xFF) + "." +
                ((i >> 16 ) & 0xFF) + "." +
                ( i >> 24 & 0xFF);
    }

    /**
     * Tries the active network's pair first, dropping empty and duplicate entries. If that pair is
     * null or both its values are empty it falls back to DHCP, then system, then getprop. Returns
     * null if a throwable occurs before assignment.
     */
    public static List<String> getDnsServers(Context context) {
        List<String> dnsList = null;
        try {
            Pair<String, String> activeDnsPair = DnsUtils.getActiveDnsPair(context);
            if (activeDnsPair == null
                    || (TextUtils.isEmpty(activeDnsPair.first) && TextUtils.isEmpty(activeDnsPair.second))) {
                dnsList = ShieldHelper.getDhcpDnsServers(context);
                if (dnsList == null || dnsList.size() <= 0) {
                    dnsList = ShieldHelper.getSystemDnsServers();
                    if (dnsList == null || dnsList.size() <= 0) {
                        dnsList = ShieldHelper.getDnsServersFromGetprop();
                    }
                }
            } else {
                dnsList = new ArrayList<String>();
                // Both values can name the same server, so the second is added only if it differs.
                if(!TextUtils.isEmpty(activeDnsPair.first) && !dnsList.contains(activeDnsPair.first)){
                    dnsList.add(activeDnsPair.first);
                }
                if(!TextUtils.isEmpty(activeDnsPair.second) && !dnsList.contains(activeDnsPair.second)){
                    dnsList.add(activeDnsPair.second);
                }
            }
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
        }
        return dnsList;
    }

    /**
     * Returns the non-empty address strings for the name, or null when getAllByName throws or
     * yields nothing.
     */
    public static List<String> resolveHostAddresses(String hostName) {
        List<String> list = null;
        try {
            InetAddress[] addresses = InetAddress.getAllByName(hostName);
            if (addresses == null || addresses.length <= 0) {
                return null;
            }
            list = new ArrayList<String>(addresses.length);
            for (int i = 0; i < addresses.length; ++i) {
                final InetAddress inetAddress = addresses[i];
                final String hostAddress = inetAddress.getHostAddress();
                if (!TextUtils.isEmpty(hostAddress)) {
                    list.add(hostAddress);
                }
            }
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
        }
        return list;
    }

    /**
     * On API 21+, collects the IPv4 DNS servers of the link whose type matches the active network.
     * With fewer than two, the one found, else the net.dns1 property, is paired with the net.dns2
     * property; the properties may be null.
     */
    @SuppressLint("NewApi")
    public static Pair<String, String> getActiveDnsPair(Context context) {
        List<String> list = null;
        if (Build.VERSION.SDK_INT >= 21) {
            LinkProperties activeLinkProperties = getActiveLinkProperties(context);
            if (activeLinkProperties != null) {
                // Only IPv4 servers are kept; IPv6 entries are skipped.
                List<InetAddress> dnsServers = activeLinkProperties.getDnsServers();
                for (InetAddress inetAddress : dnsServers) {
                    if ((inetAddress instanceof Inet4Address)) {
                        if (list == null) {
                            list = new ArrayList<String>();
                        }
                        list.add(inetAddress.getHostAddress());
                    }
                }
            }
        }
        if (list == null || list.size() <= 1) {
            String dns1 = list != null ? list.get(0) : SystemProperties.getProperty("net.dns1");
            String dns2 = SystemProperties.getProperty("net.dns2");
            return new Pair<String, String>(dns1, dns2);
        }
        // With more than two IPv4 servers, only the first two are returned.
        return new Pair<String, String>(list.get(0), list.get(1));
    }

    @SuppressLint({"NewApi", "MissingPermission"})
    private static LinkProperties getActiveLinkProperties(Context context) {
        try {
            if (!PermissionUtils.checkPermissions(context, new String[]{"android.permission.ACCESS_NETWORK_STATE"})) {
                return null;
            }
            ConnectivityManager connectivityManager = getConnectivityManager(context);
            if (connectivityManager != null) {
                NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
                Network[] allNetworks = connectivityManager.getAllNetworks();
                for (Network network : allNetworks) {
                    NetworkInfo networkInfo = connectivityManager.getNetworkInfo(network);
                    int type1 = activeNetworkInfo.getType();
                    int type2 = networkInfo.getType();
                    if (type1 == type2) {
                        LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
                        return linkProperties;
                    }
                }
            }
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
        }
        return null;
    }

    /**
     * Null when getSystemService throws an exception.
     */
    private static ConnectivityManager getConnectivityManager(Context context) {
        ConnectivityManager connectivityManager = null;
        try {
            connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        } catch (Exception e) {
            ShieldHelper.reportError(e);
        }
        return connectivityManager;
    }
}
