/*
 * Holds static identity strings that EngineImpl.setPkgNameVersion may overwrite; onCreate adds
 * nothing beyond the default.
 */
package com.baidu.tvshield.x5;

import android.app.Application;

import com.baidu.tvshield.x5.device.Config;

public class MyApplication extends Application {

    public static String packageName = "com.baidu.tvshield.x5";
    public static String versionName = "1.0.0";

    public static String shieldName = "tvshield_x5";
    public static String configKey = Config.value;

    @Override
    public void onCreate() {
        super.onCreate();
    }
}
