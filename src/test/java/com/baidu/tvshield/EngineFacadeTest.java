/*
 * Robolectric tests of EngineImpl's public calls: request signing with the security info, the busy
 * flag handed to the host loader F, and the failure answers given when no plug-in file loads.
 */
package com.baidu.tvshield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.baidu.tvshield.ac.F;
import com.baidu.tvshield.engine.EngineImpl;
import com.baidu.tvshield.x5.device.Md5Utils;
import com.baidu.tvshield.x5.dns2.ConfigRequester;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineFacadeTest {
    private EngineImpl engine;

    @Before
    public void setUp() throws Exception {
        engine = TestHost.engine();
    }

    @Test
    public void securityVerifyInfoSignsConfigServerUrls() {
        engine.setSecurityVerifyInfo("app-7", "secret-9");

        String url = ConfigRequester.create(TestHost.context()).buildConfUrl();
        // The signed URL must end with the appkey, a numeric timestamp and a word-character sign,
        // captured as groups 1 and 2.
        Matcher m = Pattern.compile("plugin/v1/conf/x5\\?appkey=app-7&timestamp=(\\d+)&sign=(\\w+)$").matcher(url);
        assertTrue(url, m.find());
        // The sign is the MD5 of appkey, timestamp and secret joined in that order, here
        // md5("app-7" + timestamp + "secret-9").
        assertEquals(Md5Utils.md5("app-7" + m.group(1) + "secret-9"), m.group(2));
    }

    @Test
    public void setBusyReachesTheHostLoader() {
        engine.setBusy(true);
        // The flag reaches F.sp under the package "com.baidu.tvshield.x5", where isBusy reads it
        // back.
        assertTrue(F.getInstance().isBusy("com.baidu.tvshield.x5"));
        engine.setBusy(false);
        assertFalse(F.getInstance().isBusy("com.baidu.tvshield.x5"));
    }

    @Test
    public void withoutThePluginFileTheFacadeAnswersFailure() throws Exception {
        String path = System.getProperty("tvshield.plugin");
        // F.p returns this property as the plug-in path, so pointing it at an absent file makes
        // loading fail.
        System.setProperty("tvshield.plugin", "target/missing.apk");
        try {
            // The engine is rebuilt so that fresh singletons read the new path.
            engine = TestHost.engine();
            assertFalse(engine.init(0, false));
            assertEquals(-1, engine.getDnsIPStatus());
            assertNull(engine.getIPsByDomain("localhost"));
        } finally {
            // The earlier path is put back so later tests load the plug-in again.
            System.setProperty("tvshield.plugin", path);
        }
    }

    @Test
    public void callsThePluginLacksAnswerFalse() {
        engine.setRunStatus(1);
        assertFalse(engine.start(1));
        assertFalse(engine.stop());
    }
}
