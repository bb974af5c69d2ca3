package com.baidu.tvshield.x5.device;

/**
 * Reads android.os.SystemProperties by reflection. Null when the lookup fails.
 */
public class SystemProperties {
    public static String getProperty(String key) {
        try {
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
        } catch (Throwable e) {
            ShieldHelper.reportError(e);
            return null;
        }
    }
}
