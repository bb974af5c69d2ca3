/*
 * Returns true unless some listed permission is denied to the current process; a null array, or an
 * exception while checking, also yields true.
 */
package com.baidu.tvshield.x5.device;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

/** 权限工具类 */
public class PermissionUtils {
    public static boolean checkPermissions(final Context context, final String[] permissions) {
        if (permissions != null) {
            try {
                for (final String permission : permissions) {
                    // The first denial ends the loop, so later entries are not checked.
                    if (context.checkPermission(permission, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_DENIED) {
                        return false;
                    }
                }
            } catch (final Throwable tr) {
                ShieldHelper.reportError(tr);
            }
        }
        return true;
    }
}
