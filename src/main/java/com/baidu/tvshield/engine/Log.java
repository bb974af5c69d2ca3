/*
 * Prints error stack traces only while static sDebug is true.
 */
package com.baidu.tvshield.engine;

public class Log {

    public static boolean sDebug = true;

    public static void printError(Throwable t) {
        if (sDebug) {
            t.printStackTrace();
        }
    }
}
