/*
 * Computes MD5 digests of strings or byte arrays and renders them as lowercase hex, two characters
 * per byte, giving 32 characters. Both entry points return null for empty input and report any
 * digest error, using different helpers.
 */
package com.baidu.tvshield.x5.device;

import android.text.TextUtils;

import java.security.MessageDigest;

public final class Md5Utils {

    private static final String[] HEX_DIGITS = { "0", "1", "2", "3", "4", "5",
        "6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };

    /**
     * Maps a signed byte to two hex digits. For example, -1 becomes 255, which splits into 15 and
     * 15 and yields "ff".
     */
    private static String byteToHex(final byte b) {
        int n = b;
        if (n < 0)
            n = 256 + n;
        final int d1 = n / 16;
        final int d2 = n % 16;
        return HEX_DIGITS[d1] + HEX_DIGITS[d2];
    }

    /**
     * Keeps byte order. A null array throws NullPointerException.
     */
    public static String bytesToHex(final byte[] b) {
        final StringBuffer resultSb = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            resultSb.append(byteToHex(b[i]));
        }
        return resultSb.toString();
    }

    public static String md5(final String origin) {
        if (TextUtils.isEmpty(origin)) {
            return null;
        }

        String resultString = null;

        try {
            resultString = new String(origin);
            final MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so text outside ASCII hashes according
            // to that charset.
            resultString = bytesToHex(md.digest(resultString.getBytes()));
        } catch (final Throwable tr) {
            NetUtils.logError(tr);
        }
        return resultString;
    }

    /**
     * Returns null for a null or empty array, or after reporting a failed digest.
     */
    public static String md5Bytes(final byte[] origin) {
        if (origin == null || origin.length <= 0) {
            return null;
        }

        String resultString = null;

        try {
            final MessageDigest md = MessageDigest.getInstance("MD5");
            resultString = bytesToHex(md.digest(origin));
        } catch (final Exception e) {
            ShieldHelper.reportError(e);
        }

        return resultString;
    }
}
