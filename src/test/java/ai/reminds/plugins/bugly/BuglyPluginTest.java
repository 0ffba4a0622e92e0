/*
 * Drives the Bugly plugin through the app host's bridge under Robolectric. Calls should resolve
 * once initialize has succeeded, every other method should reject with one shared message before
 * that, and missing or malformed fields should reject with a message naming the field. Each test
 * gets a fresh host in start(). The helpers send calls through AppHost with the plugin name fixed
 * to "Bugly" and read the outcomes from the shared Recorder.
 */
package ai.reminds.plugins.bugly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import ai.reminds.mobile.AppHost;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.tencent.bugly.crashreport.CrashReport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BuglyPluginTest {

    /**
     * Exact text that every method other than initialize must reject with before initialize
     * resolves. everyCallWaitsForInitialize compares it with assertEquals, so any change in
     * wording breaks that test.
     */
    private static final String NOT_INITIALIZED = "Bugly is not initialized. Call initialize() first.";

    private Bridge bridge;
    private AppHost.Recorder recorder;

    @Before
    public void start() {
        // Bugly's server is not here: reports go to loopback.
        CrashReport.setServerUrl("http://127.0.0.1:9/");
        // A new host is started for each test, so plugin state such as initialization never
        // carries over between tests. The Recorder wraps the same bridge and collects resolved and
        // rejected results.
        bridge = AppHost.start(null).getBridge();
        recorder = new AppHost.Recorder(bridge);
    }

    private void call(String method, JSObject data) throws Exception {
        AppHost.call(bridge, recorder, "Bugly", method, data);
    }

    private String rejection(String method, JSObject data) throws Exception {
        return AppHost.rejection(bridge, recorder, "Bugly", method, data);
    }

    /**
     * Asserts that the call added exactly one resolved result; for example, 3 results before means
     * 4 after. A call that rejects or never settles fails here.
     */
    private void resolves(String method, JSObject data) throws Exception {
        int before = recorder.ok.size();
        call(method, data);
        assertEquals(before + 1, recorder.ok.size());
    }

    @Test
    public void reportsAfterInitialize() throws Exception {
        resolves("initialize", new JSObject().put("appId", "bugly-app").put("channel", "test").put("version", "1.0").put("delay", 10));
        resolves("setUserId", new JSObject().put("userId", "user-1"));
        resolves("setUserTag", new JSObject().put("tag", "12"));
        resolves("setUserSceneTag", new JSObject().put("sceneTag", "7"));
        resolves("postCatchedException", new JSObject().put("message", "boom")
            .put("stack", "at f (app.js:1:2)\nat g (app.js:3:4)").put("extraInfo", new JSObject().put("page", "home")));
        assertTrue(recorder.errors.isEmpty());
    }

    @Test
    public void everyCallWaitsForInitialize() throws Exception {
        // initialize without appId rejects instead of initializing, so each call in the loop still
        // finds the SDK uninitialized.
        assertEquals("appId is required", rejection("initialize", new JSObject()));
        for (String method : new String[] {"setUserId", "setUserTag", "setUserSceneTag", "postCatchedException", "testJavaCrash", "testNativeCrash"}) {
            assertEquals(NOT_INITIALIZED, rejection(method, new JSObject()));
        }
    }

    @Test
    public void badFieldsReject() throws Exception {
        resolves("initialize", new JSObject().put("appId", "bugly-app"));
        assertEquals("userId is required", rejection("setUserId", new JSObject().put("userId", "")));
        assertEquals("tag is required", rejection("setUserTag", new JSObject()));
        // Only the prefix is compared. "abc" fails integer parsing, while "12" in
        // reportsAfterInitialize passes it.
        assertTrue(rejection("setUserTag", new JSObject().put("tag", "abc")).startsWith("tag must be a valid integer"));
        assertEquals("sceneTag is required", rejection("setUserSceneTag", new JSObject()));
        assertEquals("message is required", rejection("postCatchedException", new JSObject()));
    }
}
