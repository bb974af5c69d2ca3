package com.baidu.sec.mobileid;

import android.content.Context;
import android.text.TextUtils;

import com.baidu.sec.mobileid.util.PhoneUtil;
import com.baidu.sec.mobileid.util.PrefCache;

public class MobileId {
    /**
     * The device id that PrefCache holds while fresh, else the telephony device id, which is then
     * cached. "" when there is none.
     */
    public static String getDefaultDeviceId(Context context) {
        PrefCache cache = new PrefCache(context);
        String id = cache.getDeviceId();
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        Object manager = context.getSystemService(Context.TELEPHONY_SERVICE);
        Object value = manager == null ? null : PhoneUtil.invokeMethod(manager, "getDeviceId", new Class[0]);
        id = value instanceof String ? (String) value : "";
        cache.saveDeviceId(id);
        return id;
    }
}
