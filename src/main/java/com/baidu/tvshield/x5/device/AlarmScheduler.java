package com.baidu.tvshield.x5.device;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Sets the plug-in's alarms. Each alarm broadcasts its action with the name of the ServiceWork
 * method to run, which WorkReceiver calls.
 */
public class AlarmScheduler {
    public static final String EXTRA_METHOD = "method";

    /**
     * First fires interval ms from now; repeating keeps it firing at that interval, else it fires
     * once.
     */
    public static void setRepeatingWork(Context context, String action, String method, long interval,
            int requestCode, boolean repeating) {
        set(context, action, method, System.currentTimeMillis() + interval, interval, requestCode, repeating);
    }

    public static void scheduleDailyWork(Context context, String action, boolean repeating) {
        setRepeatingWork(context, action, "handleDailyWork", 24 * 60 * 60 * 1000L, 13, repeating);
    }

    /**
     * The query-domain work at an absolute time, then daily when repeating.
     */
    public static void scheduleQueryWork(Context context, String action, boolean repeating, long triggerAt) {
        set(context, action, "handleQueryDM", triggerAt, 24 * 60 * 60 * 1000L, 14, repeating);
    }

    private static void set(Context context, String action, String method, long triggerAt, long interval,
            int requestCode, boolean repeating) {
        try {
            AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent intent = new Intent(action).setPackage(context.getPackageName()).putExtra(EXTRA_METHOD, method);
            PendingIntent operation = PendingIntent.getBroadcast(context, requestCode, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (repeating) {
                manager.setRepeating(AlarmManager.RTC, triggerAt, interval, operation);
            } else {
                manager.set(AlarmManager.RTC, triggerAt, operation);
            }
        } catch (Throwable t) {
            ShieldHelper.reportError(t);
        }
    }
}
