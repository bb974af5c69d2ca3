/*
 * Drives the engine facade end to end under Robolectric and prints each result. It starts a local
 * config server from a JSON file, points the tvshield.plugin property at the built APK, and hands
 * the server's config key to MyApplication, all before the engine is created. It then calls, in
 * order, security info, init, domain and URL lookups, the domain list, status, busy and unload.
 * After a fixed wait it prints each line of the report file and stops the server.
 */
package com.baidu.tvshield.example;

import android.content.Context;
import android.util.Pair;

import com.baidu.tvshield.engine.EngineImpl;
import com.baidu.tvshield.rp.Report;
import com.baidu.tvshield.stub.ConfigServer;
import com.baidu.tvshield.x5.MyApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, with Robolectric as the app: starts the config-server stand-in, gives the
 * host loader the plug-in file, and calls the facade. Input: -Ddomains=a,b -Durl=... -Dlist=c,d.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    private static String show(Pair<Integer, ?> pair) {
        if (pair == null) {
            return "null";
        }
        Object value = pair.second instanceof Object[] ? Arrays.toString((Object[]) pair.second) : pair.second;
        return pair.first + " " + value;
    }

    @Test
    public void run() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ConfigServer server = ConfigServer.start(new File("stubs/config-server.json"));
        System.setProperty("tvshield.plugin", new File("target/x5-plugin.apk").getAbsolutePath());
        MyApplication.configKey = server.configKey();
        System.out.println("config server stand-in at " + server.baseUrl());

        EngineImpl engine = EngineImpl.getInstance(app);
        engine.setSecurityVerifyInfo(System.getProperty("appkey", "example-app"), System.getProperty("seckey", "example-secret"));
        System.out.println("init: " + engine.init(0, false));
        // One lookup per comma-separated domain, "localhost" when the property is absent.
        for (String domain : System.getProperty("domains", "localhost").split(",")) {
            System.out.println("getIPsByDomain(" + domain + "): " + show(engine.getIPsByDomain(domain)));
        }
        String url = System.getProperty("url", "http://localhost/index.html");
        System.out.println("getIPsUrlByDomainUrl(" + url + "): " + show(engine.getIPsUrlByDomainUrl(url)));
        engine.setDomainList(Arrays.asList(System.getProperty("list", "localhost").split(",")));
        System.out.println("setDomainList: done");
        System.out.println("getDnsIPStatus: " + engine.getDnsIPStatus());
        engine.setBusy(true);
        System.out.println("setBusy: done");
        engine.unload();
        System.out.println("unload: done");

        // A fixed three-second pause before the report file is read; lines written after it are
        // not printed.
        Thread.sleep(3000);
        System.out.println("reports:");
        for (String line : Files.readAllLines(Report.file(app).toPath())) {
            System.out.println("  " + line);
        }
        server.stop();
    }
}
