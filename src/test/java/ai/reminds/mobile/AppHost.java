package ai.reminds.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Starts MainActivity as a device would and makes plugin calls as the web app would. */
public final class AppHost {

    private AppHost() {}

    /** Creates MainActivity with the WebView package that a device has; its window is not shown yet. */
    public static ActivityController<MainActivity> create(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.102";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class, intent).create();
    }

    /** Shows a created MainActivity: started, resumed and visible. */
    public static MainActivity show(ActivityController<MainActivity> controller) {
        MainActivity activity = controller.start().postCreate(null).resume().visible().get();
        idle();
        return activity;
    }

    /** Creates, starts and resumes MainActivity. */
    public static MainActivity start(Intent intent) {
        return show(create(intent));
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Records what would go back to the web app. */
    public static final class Recorder extends MessageHandler {
        public final List<PluginResult> ok = Collections.synchronizedList(new ArrayList<>());
        public final List<PluginResult> errors = Collections.synchronizedList(new ArrayList<>());

        public Recorder(Bridge bridge) {
            super(bridge, bridge.getWebView(), null);
        }

        @Override
        public void sendResponseMessage(PluginCall call, PluginResult successResult, PluginResult errorResult) {
            if (errorResult != null) {
                errors.add(errorResult);
            } else {
                ok.add(successResult);
            }
        }
    }

    /** Adds a listener for the event, as the web app's addListener does. */
    public static Recorder listen(Bridge bridge, String plugin, String event) throws Exception {
        Recorder recorder = new Recorder(bridge);
        call(bridge, recorder, plugin, "addListener", new JSObject().put("eventName", event));
        return recorder;
    }

    /** The data of the last answer that would go back to the web app. */
    public static JSObject last(List<PluginResult> results) throws Exception {
        return new JSObject(results.get(results.size() - 1).toString());
    }

    /** Invokes a plugin method that must reject, and answers the rejection's message. */
    public static String rejection(Bridge bridge, Recorder recorder, String plugin, String method, JSObject data) throws Exception {
        int before = recorder.errors.size();
        call(bridge, recorder, plugin, method, data);
        assertEquals(before + 1, recorder.errors.size());
        return last(recorder.errors).getString("message");
    }

    /** Invokes a plugin method at once, as the bridge does for a call from the web app. */
    public static PluginCall call(Bridge bridge, Recorder recorder, String plugin, String method, JSObject data) throws Exception {
        PluginCall call = new PluginCall(recorder, plugin, "cb-" + method, method, data);
        bridge.getPlugin(plugin).invoke(method, call);
        return call;
    }
}
