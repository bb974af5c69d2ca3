/*
 * Forwards each engine call by method name to the plugin objects that PluginProxy loaded. It
 * passes exact parameter types so that reflection can find the matching public method. init first
 * pushes the asset version through PluginAssets.applyVersion and then calls the plugins' init.
 * Boolean answers are unwrapped, with null or any other type read as false. The DNS lookups return
 * the plugin's Pair through an unchecked cast, or null on any Throwable, and getDnsIPStatus falls
 * back to -1. The single instance keeps the first Context it receives.
 */
package com.baidu.tvshield.engine;

import android.content.Context;
import android.util.Pair;

import java.util.List;
import java.util.Map;

public class EngineImpl {

    private Context mContext;
    private static EngineImpl sInstance;

    private EngineImpl(Context context) {
        mContext = context;
    }

    /**
     * This is a lazy singleton under the class lock, so a Context passed on any later call is
     * ignored.
     */
    public static synchronized EngineImpl getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new EngineImpl(context);
        }
        return sInstance;
    }

    public void setSecurityVerifyInfo(String appId, String token) {
        PluginProxy.getInstance(mContext).invokeMethod("setSecurityVerifyInfo", new Class[] {
                String.class, String.class
        }, appId, token);
    }

    public void setRunStatus(int status) {
        PluginProxy.getInstance(mContext).invokeMethod("setRunStatus",
                new Class[] {
                    int.class
                }, status);
    }

    /**
     * The method is synchronized, and every call sends the version to the plugins before their
     * init runs.
     */
    public synchronized boolean init(int period, boolean override) {
        PluginAssets.applyVersion(mContext);
        Object value = PluginProxy.getInstance(mContext).invokeMethod("init",
                new Class[] {
                        int.class, boolean.class
                },
                period, override);
        if (value == null) {
            return false;
        } else {
            // Reflection always hands back a boxed Boolean, so the instanceof test is the one that
            // matches; any other type yields false.
            if (value.getClass() == boolean.class || value instanceof Boolean) {
                return (boolean) value;
            }
        }
        return false;
    }

    public void unload() {
        PluginProxy.getInstance(mContext).invoke("unload");
    }

    public void setBusy(boolean busyStatus) {
        PluginProxy.getInstance(mContext).invokeMethod("setBusy",
                new Class[] {
                    boolean.class
                }, busyStatus);
    }

    /**
     * PluginProxy already folds several Boolean answers into one, so this returns true only when
     * no plugin answered false; null or a non-Boolean gives false.
     */
    public Boolean start(int action) {
        Object resp = PluginProxy.getInstance(mContext).invokeMethod("start",
                new Class[] {
                    int.class
                }, action);
        if (resp == null) {
            return false;
        }
        return (resp.getClass() == Boolean.class) ? ((Boolean) resp).booleanValue() : false;
    }

    public Boolean stop() {
        Object resp = PluginProxy.getInstance(mContext).invoke("stop");
        if (resp == null) {
            return false;
        }
        return (resp.getClass() == Boolean.class) ? ((Boolean) resp).booleanValue() : false;
    }

    public Pair<Integer, Map<String, String>> getIPsByDomain(String domain) {
        Object resp;
        try {
            resp = PluginProxy.getInstance(mContext).invokeMethod("getIPsByDomain",
                    new Class[] {
                            String.class
                    },
                    domain);
            // Generics are erased, so only the Pair cast is checked here; a non-Pair result throws
            // ClassCastException, which the catch turns into null.
            return (Pair<Integer, Map<String, String>>) resp;
        } catch (Throwable t) {
            PluginAssets.logError(t);
            return null;
        }
    }

    public Pair<Integer, Map<String, String>> getIPsUrlByDomainUrl(String url) {
        Object resp;
        try {
            resp = PluginProxy.getInstance(mContext).invokeMethod("getIPsUrlByDomainUrl",
                    new Class[] {
                            String.class
                    },
                    url);
            return (Pair<Integer, Map<String, String>>) resp;
        } catch (Throwable t) {
            PluginAssets.logError(t);
            return null;
        }
    }

    public synchronized void setDomainList(List<String> domains) {
        try {
            PluginProxy.getInstance(mContext).invokeMethod("setDomainList",
                    new Class[] {
                            List.class
                    },
                    domains);
        } catch (Throwable t) {
            PluginAssets.logError(t);
        }
    }

    public int getDnsIPStatus() {
        Object resp;
        try {
            resp = PluginProxy.getInstance(mContext).invoke("getDnsIPStatus");
            if (resp == null) {
                return -1;
            }
            // The cast unboxes an Integer; any other type throws ClassCastException and ends in
            // -1.
            return (int) resp;
        } catch (Throwable t) {
            PluginAssets.logError(t);
        }
        return -1;
    }
}
