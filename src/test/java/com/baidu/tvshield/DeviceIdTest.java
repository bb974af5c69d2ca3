/*
 * Robolectric checks of device identity: the cuid built from the telephony id and cached in
 * PrefCache, and the round trip of a saved app list.
 */
package com.baidu.tvshield;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.baidu.sec.mobileid.util.PrefCache;
import com.baidu.tvshield.x5.device.DeviceIdUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdTest {

    @Test
    public void cuidIsStableAndEndsWithTheReversedTelephonyId() {
        Context context = TestHost.context();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("356938035643809");

        String cuid = DeviceIdUtil.getCuid(context);
        // The expected form is 32 uppercase hex digits, a bar, then the id reversed:
        // "356938035643809" read backwards is "908346530839653".
        assertTrue(cuid, cuid.matches("[0-9A-F]{32}\\|908346530839653"));
        // A second call must give the identical cuid, and the raw telephony id must be stored in
        // PrefCache.
        assertEquals(cuid, DeviceIdUtil.getCuid(context));
        assertEquals("356938035643809", new PrefCache(context).getDeviceId());

        // The cached id wins over a later telephony id.
        shadowOf(telephony).setDeviceId("111");
        assertEquals("356938035643809", DeviceIdUtil.getDefaultDeviceId(context));
    }

    @Test
    public void anAppListOfSevenNamesComesBackWhole() {
        PrefCache cache = new PrefCache(TestHost.context());
        String[] apps = {"a", "b", "c", "d", "e", "f", "g"};
        // Seven names are saved and must come back equal and in the same order.
        cache.saveAppList(apps);
        assertArrayEquals(apps, cache.getAppList());
    }
}
