/*
 * Caches a SIM count, a device identifier and an app list in one shared-preferences file. Each
 * value has its own timestamp key, and a value older than ttl is treated as absent. String values
 * are encrypted with Utils.encrypt under a fixed key and stored as URL-safe, unwrapped Base64.
 * Each saver writes and commits its value, then writes and commits the timestamp. Each getter
 * returns -1, "" or null when the value is stale, missing or unreadable. If the constructor cannot
 * open the file, prefs and editor stay null.
 */
package com.baidu.sec.mobileid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

public class PrefCache {
    /**
     * The lifetime is one day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000, which fits in an
     * int expression.
     */
    private long ttl = 24 * 60 * 60 * 1000;
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    public PrefCache(Context context) {
        try {
            prefs = context.getSharedPreferences("leroadcfg", Context.MODE_MULTI_PROCESS);
            editor = prefs.edit();
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
    }

    private String encrypt(String input) {
        String r = "";
        try {
            // The key is the platform-default bytes of the literal text itself; the text is not
            // Base64-decoded. Any failure yields "".
            byte[] data = Base64.encode(Utils.encrypt("MzAyMTIxMDJkaWN1ZGlhYg==".getBytes(), input.getBytes("UTF-8")), Base64.URL_SAFE | Base64.NO_WRAP);
            r = new String(data, "UTF-8");
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
        return r;
    }

    private String decrypt(String input) {
        String r = "";
        try {
            // Reverses encrypt: Base64-decodes the stored text, then decrypts it with the same key
            // bytes. Any failure yields "".
            byte[] data = Utils.decrypt("MzAyMTIxMDJkaWN1ZGlhYg==".getBytes(), Base64.decode(input, Base64.URL_SAFE | Base64.NO_WRAP), true);
            r = new String(data, "UTF-8");
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
        return r;
    }

    public int getSimCount() {
        try {
            // A value is fresh while now minus its saved time is at most ttl, so a value exactly
            // ttl old still counts. A count with no stored timestamp reads as fresh, because the
            // time getter defaults to now, and then getInt returns its -1 default.
            if (!((System.currentTimeMillis() - getSimCountTime()) > ttl)) {
                return prefs.getInt("dd_v_sc", -1);
            }
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }

        return -1;
    }

    public void saveSimCount(final int count) {
        try {
            // Only positive counts are cached, so a count of 0 is never stored.
            if (count > 0) {
                editor.putInt("dd_v_sc", count);
                editor.commit();
                saveSimCountTime(System.currentTimeMillis());
            }
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
    }

    public void saveSimCountTime(final Long simCountTime) {
        editor.putLong("dd_v_sc_t", simCountTime);
        editor.commit();
    }

    public void saveDeviceId(String deviceId) {
        try {
            if (!TextUtils.isEmpty(deviceId)) {
                editor.putString("dd_v_d", encrypt(deviceId));
                editor.commit();
                saveDeviceIdTime(System.currentTimeMillis());
            }
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
    }

    public void saveAppList(String[] apps) {
        try {
            if (apps != null && apps.length > 0) {
                String j = PhoneUtil.joinCsv(apps);
                // The joined text can be empty even when the array is not: {""} joins to "" and is
                // skipped, while {"", ""} joins to "," and is stored.
                if (!TextUtils.isEmpty(j)) {
                    editor.putString("dd_v_a", encrypt(j));
                    editor.commit();
                    saveAppListTime(System.currentTimeMillis());
                }
            }
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
    }

    public String getDeviceId() {
        String r = "";
        try {
            // A stale value returns "" without being read. A fresh but undecryptable value also
            // returns "", because decrypt returns "" on failure.
            if (!(System.currentTimeMillis() - getDeviceIdTime() > ttl)) {
                String s = prefs.getString("dd_v_d", "");
                if (!TextUtils.isEmpty(s)) {
                    r = decrypt(s);
                }
            }
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
        return r;
    }

    public void saveDeviceIdTime(final Long deviceIdTime) {
        editor.putLong("dd_v_d_t", deviceIdTime);
        editor.commit();
    }

    public void saveAppListTime(final Long appListTime) {
        editor.putLong("dd_v_a_t", appListTime);
        editor.commit();
    }

    public String[] getAppList() {
        try {
            // A stale value and a missing value both return null. The -1 limit in split keeps
            // trailing empty elements, so "a,," comes back as three entries.
            if (System.currentTimeMillis() - getAppListTime() > ttl) return null;
            String s = prefs.getString("dd_v_a", "");
            if (!TextUtils.isEmpty(s)) {
                String j = decrypt(s);
                if (!TextUtils.isEmpty(j)) {
                    // Names that contain commas do not survive joinCsv followed by this split.
                    return j.split(",", -1);
                }
            }
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
        return null;
    }

    /**
     * This getter and the two below it default to the current time. When no timestamp is stored,
     * the age works out to about zero, so the freshness check passes.
     */
    public Long getSimCountTime() {
        return prefs.getLong("dd_v_sc_t", System.currentTimeMillis());
    }

    public Long getDeviceIdTime() {
        return prefs.getLong("dd_v_d_t", System.currentTimeMillis());
    }

    public Long getAppListTime() {
        return prefs.getLong("dd_v_a_t", System.currentTimeMillis());
    }
}
