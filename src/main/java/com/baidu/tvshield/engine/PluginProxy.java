/*
 * Keeps a static map from plugin class to instance, filled once when the first PluginProxy is
 * built. The "list" entry of content.properties holds comma-separated keys, and each key names a
 * class that has a constructor taking a Context. invokeMethod calls the named method on every
 * plugin that declares it, in HashMap order. It returns the last value produced, except that
 * Boolean results are combined so that any false wins. Lookup and call failures are logged and
 * skipped per plugin, so one broken plugin does not stop the others.
 */
package com.baidu.tvshield.engine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class PluginProxy {

    private Context mContext;
    private static PluginProxy sInstance;

    /**
     * Class keys allow one instance per class, so a class listed twice is built twice and the
     * later instance replaces the earlier one.
     */
    @SuppressLint("UseSparseArrays")
    private static final Map<Class<?>, Object> plugins = new HashMap<Class<?>, Object>();

    private PluginProxy(Context context) {
        mContext = context;
        loadPlugins();
    }

    public static PluginProxy getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PluginProxy(context);
        }
        return sInstance;
    }

    public Object invoke(String methodName) {
        try {
            // A null type array and null args make getMethod look up a no-argument method, and
            // invoke accepts that for zero parameters.
            return invokeMethod(methodName, null, null);
        } catch (Throwable t) {
            PluginAssets.logError(t);
            return null;
        }
    }

    /**
     * For example, if one plugin returns true and another returns false, the result is false; if
     * the last plugin returns a Pair, that Pair is returned.
     */
    public Object invokeMethod(String methodName, Class<?>[] parameterTypes, Object... args) {
        try {
            Object response = null;
            // Boolean results are combined: false as soon as any plugin answers false
            boolean allTrue = true;
            for (Class<?> clazz : plugins.keySet()) {
                if (clazz == null) {
                    continue;
                }
                Object instance = plugins.get(clazz);

                Method currMethod = null;
                try {
                    // getMethod sees only public methods, inherited ones included; a name or
                    // signature mismatch throws NoSuchMethodException and the plugin is skipped.
                    currMethod = clazz.getMethod(methodName, parameterTypes);
                    if (currMethod == null) {
                        continue;
                    }
                } catch (Throwable t1) {
                    PluginAssets.logError(t1);
                    continue;
                }

                currMethod.setAccessible(true);
                try {
                    Object value = currMethod.invoke(instance, args);
                    // This is overwritten on each successful call, even with null, so the last
                    // plugin in map order decides the non-Boolean result.
                    response = value;
                    if (value instanceof Boolean && !(Boolean) value) {
                        allTrue = false;
                    }
                } catch (Throwable t) {
                    PluginAssets.logError(t);
                }
            }

            if (response != null) {
                // invoke boxes primitive returns, so the instanceof test is what recognises
                // Boolean results.
                if (response instanceof Boolean || response.getClass() == boolean.class) {
                    return allTrue;
                }
            }
            return response;
        } catch (Throwable t) {
            PluginAssets.logError(t);
        }
        return null;
    }

    private void loadPlugins() {
        final String classes = PluginAssets.readProperty(mContext, "content.properties", "list", false);
        if (TextUtils.isEmpty(classes)) {
            return;
        }
        // Entries are not trimmed, so "a, b" looks up the key " b" with its leading space.
        String[] array = classes.split(",");
        for (String key : array) {
            final String plugin = PluginAssets.readProperty(mContext, "content.properties", key, false);
            if (TextUtils.isEmpty(plugin)) {
                continue;
            }

            Class<?> clazz = loadClass(plugin);
            if (clazz == null) {
                continue;
            }

            Object instance = null;
            try {
                // A class without a constructor taking a Context throws NoSuchMethodException here
                // and is left out of the map.
                Constructor<?> constructor = clazz.getDeclaredConstructor(new Class[] {
                    Context.class
                });
                if (constructor != null) {
                    constructor.setAccessible(true);
                    instance = constructor.newInstance(mContext);
                }
                if (instance == null) {
                    continue;
                }
            } catch (Throwable t) {
                PluginAssets.logError(t);
                continue;
            }
            plugins.put(clazz, instance);
        }
    }

    private Class<?> loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }
}
