package com.baidu.tvshield.rp;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the host's reporter. Each report becomes one line of reports.log in the app's
 * files folder, where a run reads what was reported.
 */
public class Report {
    private static Report sInstance;
    private final File file;

    private Report(Context context) {
        file = new File(context.getFilesDir(), "reports.log");
    }

    public static synchronized Report getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Report(context);
        }
        return sInstance;
    }

    public static File file(Context context) {
        return getInstance(context).file;
    }

    /** A report whose data is JSON text. */
    public void s(String data) {
        write(data);
    }

    /** The startup report: channel, package, version, action and parameter codes. */
    public void i(String channel, String pkg, String version, String action, String params) {
        write("i " + channel + " " + pkg + " " + version + " " + action + " " + params);
    }

    private synchronized void write(String line) {
        try (FileOutputStream out = new FileOutputStream(file, true)) {
            out.write((line.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
