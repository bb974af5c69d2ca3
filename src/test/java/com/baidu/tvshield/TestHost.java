/*
 * Shared setup for the Robolectric tests. It starts one config server from
 * stubs/config-server.json per JVM and points MyApplication.configKey at it. Before each engine is
 * built, it resets the SDK's static singletons by reflection. It also reads and polls the report
 * file that Report writes.
 */
package com.baidu.tvshield;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.baidu.tvshield.engine.EngineImpl;
import com.baidu.tvshield.rp.Report;
import com.baidu.tvshield.stub.ConfigServer;
import com.baidu.tvshield.x5.MyApplication;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The host's part in tests: the config-server stand-in, fresh singletons for each test, and the
 * reports recorded.
 */
public class TestHost {
    /**
     * The field is static, so one server serves every test in the same JVM.
     */
    private static ConfigServer server;

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in once, points the SDK at it and clears the singletons of the last test. */
    public static EngineImpl engine() throws Exception {
        if (server == null) {
            server = ConfigServer.start(new File("stubs/config-server.json"));
        }
        MyApplication.configKey = server.configKey();
        // Each name splits at its last dot: "rp.Report.sInstance" gives class
        // com.baidu.tvshield.rp.Report and field sInstance, which is set to null.
        for (String name : new String[] {"engine.EngineImpl.sInstance", "engine.PluginProxy.sInstance",
                "x5.cache.DnsCache.instance", "x5.device.DnsResolver.instance", "rp.Report.sInstance",
                "x5.network.ReportScheduler.sInstance"}) {
            int dot = name.lastIndexOf('.');
            Field field = Class.forName("com.baidu.tvshield." + name.substring(0, dot))
                    .getDeclaredField(name.substring(dot + 1));
            field.setAccessible(true);
            field.set(null, null);
        }
        // PluginProxy's static plugins map is emptied in place rather than replaced.
        Field plugins = Class.forName("com.baidu.tvshield.engine.PluginProxy").getDeclaredField("plugins");
        plugins.setAccessible(true);
        ((Map<?, ?>) plugins.get(null)).clear();
        return EngineImpl.getInstance(context());
    }

    public static List<String> reports() throws Exception {
        File file = Report.file(context());
        // A missing report file reads as no reports instead of failing.
        return file.exists() ? Files.readAllLines(file.toPath()) : new ArrayList<String>();
    }

    /** Waits up to 20 s for condition, failing with what. */
    public static void await(String what, Callable<Boolean> condition) throws Exception {
        // 200 tries 100 ms apart give the 20 s limit.
        for (int i = 0; i < 200; i++) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("timed out waiting for " + what);
    }

    /** Waits for a report that contains text and returns it. */
    public static String awaitReport(final String text) throws Exception {
        final String[] found = new String[1];
        await("a report with " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Every line is scanned, so when several lines match, the last one is returned.
                // The array carries it out of the anonymous class.
                for (String line : reports()) {
                    if (line.contains(text)) {
                        found[0] = line;
                    }
                }
                return found[0] != null;
            }
        });
        return found[0];
    }
}
