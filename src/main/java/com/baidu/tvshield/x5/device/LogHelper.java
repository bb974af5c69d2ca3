/*
 * Logs a throwable at error level under the tag x5.
 */
package com.baidu.tvshield.x5.device;

import android.util.Log;

public class LogHelper {
    public static void report(Throwable t) {
        Log.e("x5", "error", t);
    }
}
