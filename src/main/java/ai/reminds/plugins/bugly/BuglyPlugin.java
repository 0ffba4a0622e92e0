/*
 * Exposes Bugly crash reporting to JavaScript as the Capacitor plugin "Bugly". initialize builds a
 * UserStrategy from the call options, starts crash reporting and sets isInitialized. Every other
 * plugin method rejects until that flag is set. postCatchedException rebuilds a JavaScript error
 * as a Java exception with synthetic stack frames, stores extraInfo as user data and then posts
 * it.
 */
package ai.reminds.plugins.bugly;

import android.content.Context;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.tencent.bugly.crashreport.CrashReport;

import java.util.Iterator;

@CapacitorPlugin(name = "Bugly")
public class BuglyPlugin extends Plugin {

    /**
     * Set only after initCrashReport returns without throwing and never reset, so it applies for
     * the lifetime of this plugin instance.
     */
    private boolean isInitialized = false;

    @Override
    public void load() {
        super.load();
    }

    private StackTraceElement[] parseStackTrace(String stack) {
        if (stack == null || stack.isEmpty()) return null;
        try {
            String[] lines = stack.split("\n");
            StackTraceElement[] elements = new StackTraceElement[lines.length];
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                elements[i] = new StackTraceElement("JavaScript", line, "Unknown", 0);
            }
            return elements;
        } catch (Exception ignored) {
            return null;
        }
    }

    @PluginMethod
    public void initialize(PluginCall call) {
        // A repeat call resolves at once, so any new options it carries are ignored rather than
        // applied.
        if (isInitialized) {
            call.resolve();
            return;
        }

        String appId = call.getString("appId");
        if (appId == null || appId.isEmpty()) {
            call.reject("appId is required");
            return;
        }

        // Defaults when options are absent: debug off, native crash monitoring on, channel
        // "official", no report delay.
        Boolean enableDebug = call.getBoolean("enableDebug", false);
        Boolean enableNativeCrashMonitor = call.getBoolean("enableNativeCrashMonitor", true);
        String channel = call.getString("channel", "official");
        String version = call.getString("version");
        String deviceId = call.getString("deviceId");
        Long delay = call.getLong("delay", 0L);

        try {
            Context ctx = getContext();
            CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(ctx);
            strategy.setAppChannel(channel);
            // A null or empty version or deviceId leaves the strategy's own default in place.
            if (version != null && !version.isEmpty()) {
                strategy.setAppVersion(version);
            }
            if (deviceId != null && !deviceId.isEmpty()) {
                strategy.setDeviceID(deviceId);
            }
            // Only a positive delay is passed on; 0 or a negative value keeps the strategy
            // default.
            if (delay != null && delay > 0) {
                strategy.setAppReportDelay(delay);
            }
            strategy.setEnableNativeCrashMonitor(enableNativeCrashMonitor);

            CrashReport.initCrashReport(ctx, appId, enableDebug, strategy);
            // The flag is set after the init call, so an init that throws leaves the plugin
            // uninitialized and initialize can be tried again.
            isInitialized = true;
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to initialize Bugly: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void setUserId(PluginCall call) {
        if (!isInitialized) {
            call.reject("Bugly is not initialized. Call initialize() first.");
            return;
        }

        String userId = call.getString("userId");
        if (userId == null || userId.isEmpty()) {
            call.reject("userId is required");
            return;
        }

        try {
            CrashReport.setUserId(userId);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to set user ID: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void setUserTag(PluginCall call) {
        if (!isInitialized) {
            call.reject("Bugly is not initialized. Call initialize() first.");
            return;
        }

        String tag = call.getString("tag");
        if (tag == null || tag.isEmpty()) {
            call.reject("tag is required");
            return;
        }

        try {
            // The tag string must parse as an int; for example "12" becomes 12, while "abc" is
            // rejected with the NumberFormatException message. It goes to the same setUserSceneTag
            // call that setUserSceneTag uses below.
            CrashReport.setUserSceneTag(getContext(), Integer.parseInt(tag));
            call.resolve();
        } catch (NumberFormatException e) {
            call.reject("tag must be a valid integer: " + e.getMessage(), e);
        } catch (Exception e) {
            call.reject("Failed to set user tag: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void setUserSceneTag(PluginCall call) {
        if (!isInitialized) {
            call.reject("Bugly is not initialized. Call initialize() first.");
            return;
        }

        String sceneTag = call.getString("sceneTag");
        if (sceneTag == null || sceneTag.isEmpty()) {
            call.reject("sceneTag is required");
            return;
        }

        try {
            // Works exactly like setUserTag except that it reads the "sceneTag" key.
            CrashReport.setUserSceneTag(getContext(), Integer.parseInt(sceneTag));
            call.resolve();
        } catch (NumberFormatException e) {
            call.reject("sceneTag must be a valid integer: " + e.getMessage(), e);
        } catch (Exception e) {
            call.reject("Failed to set user scene tag: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void postCatchedException(PluginCall call) {
        if (!isInitialized) {
            call.reject("Bugly is not initialized. Call initialize() first.");
            return;
        }

        String message = call.getString("message");
        if (message == null || message.isEmpty()) {
            call.reject("message is required");
            return;
        }
        // Defaults to "" so that without a stack, the exception keeps the Java stack captured when
        // it is created below.
        String stack = call.getString("stack", "");
        JSObject extraInfo = call.getObject("extraInfo");

        try {
            // The synthetic frames replace the captured Java stack only when parseStackTrace
            // returns a non-null array.
            Throwable throwable = new Exception(message);
            if (!stack.isEmpty()) {
                StackTraceElement[] elements = parseStackTrace(stack);
                if (elements != null) {
                    throwable.setStackTrace(elements);
                }
            }

            // Optionally add extra info as custom data
            if (extraInfo != null) {
                // Note: CrashReport.putUserData expects key-value pairs
                Iterator<String> it = extraInfo.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    // Entries for which getString returns null are skipped, and all user data is
                    // set before the exception is posted.
                    String value = extraInfo.getString(key);
                    if (value != null) {
                        CrashReport.putUserData(getContext(), key, value);
                    }
                }
            }

            CrashReport.postCatchedException(throwable);
            call.resolve();
        } catch (Exception e) {
            call.reject("Failed to post caught exception: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void testJavaCrash(PluginCall call) {
        if (!isInitialized) {
            call.reject("Bugly is not initialized. Call initialize() first.");
            return;
        }
        // The initialization check also applies to the deliberate test crashes.
        CrashReport.testJavaCrash();
        call.resolve();
    }

    @PluginMethod
    public void testNativeCrash(PluginCall call) {
        if (!isInitialized) {
            call.reject("Bugly is not initialized. Call initialize() first.");
            return;
        }
        CrashReport.testNativeCrash();
        call.resolve();
    }
}
