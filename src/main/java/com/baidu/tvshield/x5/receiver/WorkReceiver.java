/*
 * Routes broadcasts to the plug-in's work. A connectivity change goes to
 * ReceiverWork.doNetChanged. Any other intent that carries the AlarmScheduler method extra becomes
 * a reflective call of the public ServiceWork method of that name taking (Context, Intent).
 */
package com.baidu.tvshield.x5.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.baidu.tvshield.x5.device.AlarmScheduler;
import com.baidu.tvshield.x5.device.ShieldHelper;
import com.baidu.tvshield.x5.service.ServiceWork;

/**
 * Receives the connectivity broadcast and the plug-in's alarms. An alarm names the ServiceWork
 * method that handles it.
 */
public class WorkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (ReceiverWork.NETCHANGED_ACTION.equals(intent.getAction())) {
                ReceiverWork.doNetChanged(context, intent);
                return;
            }
            String method = intent.getStringExtra(AlarmScheduler.EXTRA_METHOD);
            if (method != null) {
                // Invoking with a null target works only for a static method. An unknown name
                // fails here with NoSuchMethodException.
                ServiceWork.class.getMethod(method, Context.class, Intent.class).invoke(null, context, intent);
            }
        } catch (Throwable t) {
            // Errors thrown inside the work arrive wrapped in InvocationTargetException and are
            // reported, not rethrown.
            ShieldHelper.reportError(t);
        }
    }
}
