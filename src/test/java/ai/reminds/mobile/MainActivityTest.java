/*
 * Robolectric test that starts MainActivity with no intent. It checks that every plugin listed in
 * the capacitor.plugins.json asset is registered on the bridge under its annotation name. It then
 * checks one window setting and one WebView setting.
 */
package ai.reminds.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.getcapacitor.Bridge;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** The app's start: also what the README's start command runs and prints. */
    @Test
    public void startsWithEveryPluginRegistered() throws Exception {
        // AppHost.start creates, starts, resumes and shows the activity and idles the main looper
        // before any check runs.
        MainActivity activity = AppHost.start(null);
        Bridge bridge = activity.getBridge();
        try (InputStream in = activity.getAssets().open("capacitor.plugins.json")) {
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // file as one token.
            JSONArray plugins = new JSONArray(new Scanner(in).useDelimiter("\\A").next());
            // Six entries are expected, so adding or removing a plugin in the asset changes this
            // count.
            assertEquals(6, plugins.length());
            for (int i = 0; i < plugins.length(); i++) {
                Class<?> pluginClass = Class.forName(plugins.getJSONObject(i).getString("classpath"));
                // The bridge is queried by the name in the CapacitorPlugin annotation, not by
                // class name; a missing plugin fails with that name as the message.
                String name = pluginClass.getAnnotation(com.getcapacitor.annotation.CapacitorPlugin.class).name();
                assertNotNull(name, bridge.getPlugin(name));
                System.out.println("Registered plugin: " + name + " (" + pluginClass.getName() + ")");
            }
        }
        // Navigation bar contrast enforcement must be off, and WebView text zoom exactly 100
        // percent.
        assertFalse(activity.getWindow().isNavigationBarContrastEnforced());
        assertEquals(100, bridge.getWebView().getSettings().getTextZoom());
    }
}
