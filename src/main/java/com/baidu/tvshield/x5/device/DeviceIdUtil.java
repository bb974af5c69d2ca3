/*
 * Builds device identifier strings of the form "id|reversed default device id" from several
 * sources: a value cached through SettingsStore, a fresh MD5 hash, system settings entries, or an
 * encrypted file on external storage. getCuid caches its first result, so later calls return the
 * same string while the store keeps it. The other lookups are independent, and each appends the
 * same reversed suffix built from getDefaultDeviceId. md5Hex and bytesToHex supply the hex digests
 * used for the generated id and for a hashed settings name.
 */
package com.baidu.tvshield.x5.device;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;

import com.baidu.sec.mobileid.MobileId;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

public final class DeviceIdUtil {
    /**
     * Build/retrieve device ID (format: generated_hash|reversed_default_id).
     */
    public static synchronized String getCuid(Context ctx) {
        // The method is synchronized on the class, so the read, check and store run as one step
        // within the process. Two concurrent first calls therefore cannot each store a different
        // random id.
        SettingsStore store = new SettingsStore(ctx);
        String stored = store.getStoredValue();
        if (!TextUtils.isEmpty(stored)) {
            return stored;
        }

        // The hash includes a random UUID, so it differs on every call, and only the stored copy
        // keeps the id stable. Example: rawId "123" gives "<32 hex chars>|321", and an empty rawId
        // becomes "0", giving "<hash>|0".
        String generated = generateCuid(ctx);
        String rawId = getDefaultDeviceId(ctx);
        if (TextUtils.isEmpty(rawId)) {
            rawId = "0";
        }
        String formatted = generated + "|" + new StringBuffer(rawId).reverse().toString();
        store.setStoredValue(formatted);
        return formatted;
    }

    /**
     * CUID retrieval from the cuid file on external storage.
     */
    public static String getCuidLegacy(Context ctx) {
        String bdId;
        try {
            // Any exception from the settings lookup or its fallback returns "" at once, before
            // the file is read.
            bdId = Settings.System.getString(ctx.getContentResolver(), "bd_setting_i");
            if (TextUtils.isEmpty(bdId)) {
                bdId = getDefaultDeviceId(ctx);
            }
        } catch (Throwable t) {
            return "";
        }

        String rawId = getDefaultDeviceId(ctx);
        if (TextUtils.isEmpty(rawId)) {
            rawId = "0";
        }
        String formatted = new StringBuffer(rawId).reverse().toString();

        // The file value is used only when its embedded key equals bdId. Otherwise, or on any read
        // error, the result is "" rather than a partial id.
        String fileCuid = readCuidFromFile(bdId);
        if (!TextUtils.isEmpty(fileCuid)) {
            return fileCuid + "|" + formatted;
        }
        return "";
    }

    /**
     * Retrieve device ID from system settings.
     */
    public static String getDeviceIdFromSettings(Context ctx) {
        try {
            String androidId = getAndroidId(ctx);
            String bdId = "";

            try {
                bdId = Settings.System.getString(ctx.getContentResolver(), "bd_setting_i");
                if (TextUtils.isEmpty(bdId)) {
                    bdId = getDefaultDeviceId(ctx);
                }
            } catch (Throwable t) {
                NetUtils.logError(t);
            }

            // The direct setting wins. Only when it is null or empty is a second setting read,
            // whose name is the uppercase MD5 hex of "com.baidu" + bdId + androidId.
            String deviceSetting = Settings.System.getString(ctx.getContentResolver(), "com.baidu.deviceid");
            if (TextUtils.isEmpty(deviceSetting)) {
                String key = "com.baidu" + bdId + androidId;
                String encoded = md5Hex(key.getBytes(), true);
                deviceSetting = Settings.System.getString(ctx.getContentResolver(), encoded);
            }

            // Only null gives "". An empty string from the hashed lookup still produces "|"
            // followed by the reversed default id.
            if (deviceSetting == null) {
                return "";
            }

            String rawId = getDefaultDeviceId(ctx);
            if (TextUtils.isEmpty(rawId)) {
                rawId = "0";
            }

            return deviceSetting + "|" + new StringBuffer(rawId).reverse().toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Generate CUID hash: md5(defaultDeviceId + androidId + UUID).
     */
    public static String generateCuid(Context ctx) {
        String defaultId = "";
        String androidId = "";
        try {
            // If either lookup throws, anything fetched before the throw is kept and the rest
            // stays "", so hashing still proceeds with the UUID.
            defaultId = getDefaultDeviceId(ctx);
            androidId = getAndroidId(ctx);
        } catch (Throwable t) {
            NetUtils.logError(t);
        }

        String input = defaultId + androidId + UUID.randomUUID().toString();
        return md5Hex(input.getBytes(), true);
    }

    /**
     * Get default device ID from MobileId.
     */
    @SuppressLint("MissingPermission")
    public static String getDefaultDeviceId(Context ctx) {
        return MobileId.getDefaultDeviceId(ctx);
    }

    /**
     * Get Android ID.
     */
    public static String getAndroidId(Context ctx) {
        // A missing Android ID becomes "" rather than null, so callers that concatenate it never
        // insert "null".
        String id = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
        if (TextUtils.isEmpty(id)) {
            id = "";
        }
        return id;
    }

    /**
     * Read CUID from file on external storage.
     * Path: <external storage>/baidu/.cuid
     * The file contains encrypted base64 of "key=value".
     */
    private static String readCuidFromFile(String key) {
        FileReader fileReader = null;
        BufferedReader bufferedReader = null;
        String result = "";

        try {
            if (TextUtils.isEmpty(key)) {
                return "";
            }

            // Lines are rejoined with CRLF, Base64-decoded, and then passed to AesCipher.decrypt
            // with the same fixed string as both of its first two arguments.
            File cuidFile = new File(Environment.getExternalStorageDirectory(), "baidu/.cuid");
            fileReader = new FileReader(cuidFile);
            bufferedReader = new BufferedReader(fileReader);

            StringBuilder contentBuilder = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                contentBuilder.append(line).append("\r\n");
            }
            bufferedReader.close();

            String encoded = contentBuilder.toString();
            byte[] decoded = Base64.decode(encoded.getBytes(), Base64.DEFAULT);
            String decrypted = new String(AesCipher.decrypt("30212102dicudiab", "30212102dicudiab", decoded));

            // The plaintext must split on "=" into exactly two parts, with the first equal to key.
            // For example, "abc=xyz" with key "abc" yields "xyz". "abc=" splits into one part
            // because trailing empties are dropped, and "a=b=c" splits into three; both give "".
            String[] parts = decrypted.split("=");
            if (parts != null && parts.length == 2 && key.equals(parts[0])) {
                result = parts[1];
            }
        } catch (Throwable t) {
            ShieldHelper.reportError(t);
        } finally {
            if (fileReader != null) {
                try {
                    fileReader.close();
                } catch (IOException e) {
                    ShieldHelper.reportError(e);
                }
            }
        }

        return result;
    }

    /**
     * Compute MD5 hex digest.
     */
    public static String md5Hex(byte[] data, boolean upperCase) {
        try {
            // Returns null when MD5 is unavailable. Otherwise the 16-byte digest becomes 32 hex
            // characters, since the separator passed is empty.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.reset();
            digest.update(data);
            byte[] hash = digest.digest();
            return bytesToHex(hash, "", upperCase);
        } catch (NoSuchAlgorithmException e) {
            NetUtils.logError(e);
            return null;
        }
    }

    /**
     * Convert byte array to hex string.
     */
    public static String bytesToHex(byte[] bytes, String separator, boolean upperCase) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF maps signed bytes to 0..255, and single digits get a leading zero:
            // byte -1 gives "ff", while byte 10 gives "a", then "0a" (or "0A" in upper case). The
            // separator follows every byte, including the last.
            String hex = Integer.toHexString(bytes[i] & 0xFF);
            if (upperCase) {
                hex = hex.toUpperCase();
            }
            if (hex.length() == 1) {
                sb.append("0");
            }
            sb.append(hex).append(separator);
        }
        return sb.toString();
    }
}
