/*
 * Persists the cuid as one string in the private preferences file tvshield_x5_settings. It reads
 * "" while unset, and each write commits synchronously before returning.
 */
package com.baidu.tvshield.x5.device;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the device id (cuid) once it has been built.
 */
public class SettingsStore {
    private final SharedPreferences prefs;

    public SettingsStore(Context context) {
        prefs = context.getSharedPreferences("tvshield_x5_settings", Context.MODE_PRIVATE);
    }

    public String getStoredValue() {
        return prefs.getString("cuid", "");
    }

    public void setStoredValue(String value) {
        prefs.edit().putString("cuid", value).commit();
    }
}
