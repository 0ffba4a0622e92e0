/*
 * Hands broadcasts straight to PluginBroadcastReceiver, once per mode, and runs PluginCallTask,
 * checking where each delivers its result. The integer passed to each constructor picks the
 * behavior. Mode 2 with a CoreAndroid turns phone-state intents into Cordova messages, mode 1 with
 * WebView settings takes an empty intent without failing, and mode 3 with a SharePlugin stores or
 * clears the chosen share target. The Cordova interfaces are dynamic proxies that record onMessage
 * calls and return the plugin manager.
 */
package library;

import static ai.reminds.mobile.AppHost.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ai.reminds.mobile.AppHost;

import android.content.ComponentName;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.capacitorjs.plugins.share.SharePlugin;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.getcapacitor.community.database.sqlite.CapacitorSQLitePlugin;
import com.getcapacitor.community.database.sqlite.PluginCallTask;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CoreAndroid;
import org.apache.cordova.PluginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import receiver.PluginBroadcastReceiver;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The receivers and the SQLite plugin task, as the host hands them their broadcasts and calls. */
@RunWith(RobolectricTestRunner.class)
public class LibraryHostTest {

    private static Intent phone(String action, String state) {
        return new Intent(action).putExtra(TelephonyManager.EXTRA_STATE, state);
    }

    @Test
    public void phoneStatesArePostedToCordovasPluginManager() {
        List<String> messages = new ArrayList<>();
        // The proxy records each onMessage call as id=data, and every other interface method
        // returns null.
        CordovaInterface cordova = (CordovaInterface) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CordovaInterface.class},
            (proxy, method, args) -> {
                if (method.getName().equals("onMessage")) {
                    messages.add(args[0] + "=" + args[1]);
                }
                return null;
            });
        // A one-element array lets the webView proxy return a manager that is built after it and
        // needs the webView itself.
        PluginManager[] manager = new PluginManager[1];
        CordovaWebView webView = (CordovaWebView) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {CordovaWebView.class},
            (proxy, method, args) -> method.getName().equals("getPluginManager") ? manager[0] : null);
        manager[0] = new PluginManager(webView, cordova, Collections.emptyList());
        CoreAndroid core = new CoreAndroid();
        core.webView = webView;
        // In mode 2 the receiver reaches cordova.onMessage through core.webView's plugin manager,
        // which is the path the messages list observes.
        PluginBroadcastReceiver receiver = new PluginBroadcastReceiver(2, core);

        String action = TelephonyManager.ACTION_PHONE_STATE_CHANGED;
        receiver.onReceive(RuntimeEnvironment.getApplication(), phone(action, TelephonyManager.EXTRA_STATE_RINGING));
        receiver.onReceive(RuntimeEnvironment.getApplication(), phone(action, TelephonyManager.EXTRA_STATE_OFFHOOK));
        receiver.onReceive(RuntimeEnvironment.getApplication(), phone(action, TelephonyManager.EXTRA_STATE_IDLE));
        // Only the three known states under the phone-state action produce a message. An unknown
        // state, another action, or a missing state extra adds nothing, so the list holds exactly
        // three entries.
        receiver.onReceive(RuntimeEnvironment.getApplication(), phone(action, "unknown"));
        receiver.onReceive(RuntimeEnvironment.getApplication(), phone(Intent.ACTION_SCREEN_ON, TelephonyManager.EXTRA_STATE_IDLE));
        receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(action));
        assertEquals(List.of("telephone=ringing", "telephone=offhook", "telephone=idle"), messages);
    }

    @Test
    public void chosenShareTargetAndUserAgentReceivers() {
        Bridge bridge = AppHost.start(null).getBridge();
        // Mode 1 only has to run without throwing on an empty intent.
        new PluginBroadcastReceiver(1, bridge.getWebView().getSettings()).onReceive(bridge.getContext(), new Intent());

        SharePlugin share = new SharePlugin();
        ComponentName target = new ComponentName("com.example.chat", "com.example.chat.ShareActivity");
        // Mode 3 copies EXTRA_CHOSEN_COMPONENT into the plugin's field, and an intent without that
        // extra sets the field back to null.
        new PluginBroadcastReceiver(3, share).onReceive(bridge.getContext(), new Intent().putExtra(Intent.EXTRA_CHOSEN_COMPONENT, target));
        assertEquals(target, share.chosenComponent);
        new PluginBroadcastReceiver(3, share).onReceive(bridge.getContext(), new Intent());
        assertNull(share.chosenComponent);
    }

    @Test
    public void sqliteTaskModeZeroRunsThePrimaryTaskAnyOtherTheSecondary() throws Exception {
        Bridge bridge = AppHost.start(null).getBridge();
        AppHost.Recorder recorder = new AppHost.Recorder(bridge);
        CapacitorSQLitePlugin plugin = new CapacitorSQLitePlugin();
        // Mode 0 runs the primary task and any other mode, here 2, runs the secondary one. Each
        // resolves its call with the name of the task that ran.
        new PluginCallTask(plugin, new PluginCall(recorder, "CapacitorSQLite", "cb-1", "open", new JSObject()), 0).run();
        assertEquals("primary", last(recorder.ok).getString("task"));
        new PluginCallTask(plugin, new PluginCall(recorder, "CapacitorSQLite", "cb-2", "open", new JSObject()), 2).run();
        assertEquals("secondary", last(recorder.ok).getString("task"));
    }
}
