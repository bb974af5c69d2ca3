/*
 * Reads SIM and telephony details by calling hidden or vendor-specific platform methods through
 * reflection. Every reflective call goes through invokeMethod, which finds the method with
 * Reflect.findMethod, makes it accessible and invokes it. Failures are passed to the no-op
 * swallow, and each caller turns them into a sentinel: -1, false, null or "". Only slots 0 and 1
 * get specific handling; other slots get defaults. joinCsv flattens a string array so PrefCache
 * can store it.
 */
package com.baidu.sec.mobileid.util;

import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;

import java.lang.reflect.Method;

public class PhoneUtil {

    public static int getPhoneType(final int slot, Context context) {
        // Any result of 0 or below, including the -1 failure sentinel, leads to the fixed values
        // below.
        int phoneType = getDefaultPhoneType(slot, context);
        if (phoneType > 0) return phoneType;

        // Vendor lookup failed: fall back to a fixed type per slot
        if (slot == 0) {
            phoneType = 1;
        } else {
            phoneType = 5;
        }

        return phoneType;
    }

    /**
     * Both getters take no arguments, and a null signature matches the first method with that
     * name. If the method is absent, invokeMethod returns "". The Integer cast then throws
     * ClassCastException, which is caught here and gives -1. Slots other than 0 and 1 also give
     * -1.
     */
    private static int getDefaultPhoneType(int slot, Context context) {
        try {
            Object manager = context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null == manager) return -1;
            if (slot == 0) {
                return (Integer) PhoneUtil.invokeMethod(manager, "getDefMainPhoneType", null, (Object[]) null);
            } else if (slot == 1) {
                return (Integer) PhoneUtil.invokeMethod(manager, "getDefSubPhoneType", null, (Object[]) null);
            }
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
        return -1;
    }

    public static int getSubscriptionId(final int slot) {
        try {
            // getSubId is reached through the Class object, which invokeMethod takes as both
            // lookup class and receiver. Only the first element of the returned int[] is used. An
            // empty array or a result that is not an array ends in -1.
            Object o = PhoneUtil.invokeMethod(ClassRef.forName("android.telephony.SubscriptionManager"), "getSubId", new Class[]{int.class}, slot);
            if (o instanceof int[]) return ((int[]) o)[0];
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
        return -1;
    }

    public static int mapSlotToType(final int slot) {
        switch (slot) {
            case 0:
                return 1;
            case 1:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * tm must expose hasIccCard(int). A null tm, a missing method or a non-Boolean result makes
     * the cast fail, so the method returns false.
     */
    public static boolean hasSimCard(final int slot, final Object tm) {
        try {
            return (Boolean) PhoneUtil.invokeMethod(tm, "hasIccCard", new Class[]{int.class}, slot);
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
        return false;
    }

    /**
     * receiver may be a Class; that form is used for static methods. A null signature matches by
     * name alone. On any failure, including a method that is not found (findMethod returns null,
     * so setAccessible throws), the result is "" and not null. Callers that cast the result to
     * Integer or Boolean therefore fail inside their own try blocks.
     */
    public static Object invokeMethod(final Object receiver, final String methodName, final Class[] signature, final Object... arguments) {
        try {
            Class<?> clazz = receiver instanceof Class ? (Class<?>) receiver : receiver.getClass();
            Method method = Reflect.findMethod(clazz, methodName, signature);
            method.setAccessible(true);
            return Reflect.invoke(method, receiver, arguments);
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
        return "";
    }

    public static Object invokeIntMethod(final Object receiver, final String methodName, final int arg) {
        // A null receiver returns null, whereas a failed call returns "". Callers can tell these
        // two cases apart.
        if (null == receiver) return null;
        try {
            return PhoneUtil.invokeMethod(receiver, methodName, new Class[]{int.class}, arg);
        } catch (Throwable t) {
            PhoneUtil.swallow(t);
        }
        return "";
    }

    public static boolean isDualSim() {
        try {
            // If the named service lookup fails, the second call gets "" as its receiver, finds no
            // isDualSIM method and returns "". The Boolean cast then throws, so any failure along
            // the chain ends as false.
            Object service = PhoneUtil.invokeMethod(ClassRef.forName("android.plugin.PlugInServiceManager"), "getService", new Class[]{String.class}, "DSDS");
            return (Boolean) PhoneUtil.invokeMethod(service, "isDualSIM", null, (Object[]) null);
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
        return false;
    }

    public static boolean isMsimMode(final int slot) {
        try {
            // The property value must parse as an integer equal to slot. An empty or non-numeric
            // value throws NumberFormatException, which is caught and gives false.
            String s = (String) PhoneUtil.invokeMethod(ClassRef.forName("android.os.SystemProperties"), "get", new Class[]{String.class}, "ril.MSIMM");
            if (Integer.parseInt(s) == slot){
                return true;
            }
        } catch (Throwable e) {
            PhoneUtil.swallow(e);
        }
        return false;
    }



    /**
     * Takes the binder registered under serviceName from the hidden ServiceManager. It then
     * converts the binder with the static asInterface method on the nested Stub class of
     * baseClassName. If either class cannot be loaded, the result is null.
     */
    public static Object getServiceInterface(String baseClassName, String serviceName) {
        try {
            IBinder binder = (IBinder) invokeMethod(Class.forName("android.os.ServiceManager"), "getService", new Class[]{String.class}, serviceName);
            return PhoneUtil.invokeMethod(Class.forName(baseClassName + "$Stub"), "asInterface", new Class[]{IBinder.class}, binder);
        } catch (ClassNotFoundException e) {
            PhoneUtil.swallow(e);
        }
        return null;
    }

    public static void swallow(Throwable t) {
        // no-op
    }

    public static Object getSubInfoService(final int slot) {
        try {
            String serviceName = null;
            // A slot other than 0 or 1 leaves serviceName null, so null is returned without any
            // service lookup.
            if (0 == slot) serviceName = "iphonesubinfo";
            else if (1 == slot) serviceName = "iphonesubinfo2";
            else return serviceName;
            return PhoneUtil.getServiceInterface("com.android.internal.telephony.IPhoneSubInfo", serviceName);
        } catch (Throwable t) {
            PhoneUtil.swallow(t);
        }
        return null;
    }

    /**
     * Each null or empty element becomes "", and a comma follows every element except the last.
     * For example, {"a", null, "c"} builds "a," then "a,," then "a,,c". A null or zero-length
     * array gives "".
     */
    public static String joinCsv(String[] appList) {
        if (appList == null || appList.length == 0) return "";

        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < appList.length; i++) {
            String s = TextUtils.isEmpty(appList[i]) ? "" : appList[i];
            if (i < appList.length - 1) {
                sb.append(s);
                s = ",";
            }
            sb.append(s);
        }

        return sb.toString();
    }
}
