/*
 * Reads content.properties through an AssetManager and passes its version value to the plugins
 * through PluginProxy. For non-plugin reads, the path comes from FI.p on the object returned by
 * getInstance of class ac.F. A new AssetManager is created reflectively, pointed at that path with
 * addAssetPath, and closed after the read. Plugin reads use the context's own assets and leave
 * them open. Failures are logged and become "" or null rather than exceptions.
 */
package com.baidu.tvshield.engine;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.baidu.tvshield.ac.FI;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Properties;

public class PluginAssets {

    public static void logError(Throwable t) {
        Log.printError(t);
    }

    public static void applyVersion(Context context) {
        // isPlugin is false, so the file is read from the resolved package path; a failed read
        // gives "" and a missing key gives null.
        final String version = readProperty(context, "content.properties", "version", false);
        PluginProxy.getInstance(context).invokeMethod("setPkgNameVersion", new Class[] {
                String.class, String.class
        }, "com.baidu.tvshield.x5", version);
    }

    public static String readProperty(Context context, String file, String name, boolean isPlugin) {
        AssetManager assetManager = openAssets(context, isPlugin);
        InputStream in = null;
        try {
            Properties props = new Properties();
            in = assetManager.open(file);
            props.load(in);
            return props.getProperty(name);
        } catch (Throwable t) {
            logError(t);
            // This includes the NullPointerException thrown when openAssets returned null.
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logError(e);
                }
            }
            // Only the manager created in openAssets is closed, because context.getAssets()
            // belongs to the application.
            if (!isPlugin && assetManager != null) {
                assetManager.close();
            }
        }
    }

    public static AssetManager openAssets(Context context, boolean isPlugin) {
        AssetManager assetManager;
        try {
            if (isPlugin) {
                assetManager = context.getAssets();
            } else {
                final String path = findPluginPath();
                // With no existing path there is nothing to attach, so callers get null and
                // readProperty falls back to "".
                if (TextUtils.isEmpty(path)) {
                    return null;
                }
                assetManager = AssetManager.class.newInstance();
                Method addAssetPath = AssetManager.class.getDeclaredMethod("addAssetPath", new Class[] {
                    String.class
                });
                addAssetPath.invoke(assetManager, path);
            }
        } catch (Exception e) {
            assetManager = null;
            logError(e);
        }
        return assetManager;
    }

    public static String findPluginPath() {
        try {
            Class<?> clazz = Class.forName("com.baidu.tvshield.ac.F");
            Method getInstance = clazz.getDeclaredMethod("getInstance");
            // getInstance is static, so the receiver argument passed to invoke is ignored.
            Object instance = getInstance.invoke(clazz);
            String path = ((FI) instance).p("com.baidu.tvshield.x5");
            // A path whose file does not exist is reported as "", the same as a failure.
            if (new File(path).exists()) {
                return path;
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
