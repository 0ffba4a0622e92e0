/*
 * Robolectric tests that call the NativeUtils and SystemUI plugins through the bridge on a started
 * MainActivity. They compare the answers with figures read from the activity's resources and
 * display. answer invokes a method and returns the data of the latest successful result.
 * deviceWindow reshapes the display and root window insets so navigation-bar and keyboard cases
 * can be checked. AppHost.listen records windowInsetsChanged events. Each test gets a fresh
 * activity, bridge and Recorder from start.
 */
package ai.reminds.plugins;

import static ai.reminds.mobile.AppHost.call;
import static ai.reminds.mobile.AppHost.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.reminds.mobile.AppHost;
import ai.reminds.mobile.MainActivity;

import android.graphics.Color;
import android.graphics.Insets;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowInsets;

import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

/** NativeUtils and SystemUI, called as the web app calls them. */
@RunWith(RobolectricTestRunner.class)
public class SystemPluginsTest {

    private MainActivity activity;
    private Bridge bridge;
    private AppHost.Recorder recorder;

    @Before
    public void start() {
        activity = AppHost.start(null);
        bridge = activity.getBridge();
        // This Recorder is not registered as a listener; it only collects answers to calls made
        // through answer and call.
        recorder = new AppHost.Recorder(bridge);
    }

    private JSObject answer(String plugin, String method, JSObject data) throws Exception {
        call(bridge, recorder, plugin, method, data);
        // Reads the last successful result, so a method that rejects leaves an older answer here,
        // or fails on an empty list; tests expecting a rejection use call and recorder.errors
        // instead.
        return last(recorder.ok);
    }

    @Test
    public void widgetDimensionsComeFromTheDimens() throws Exception {
        JSObject size = answer("NativeUtils", "getWidgetDimensions", new JSObject());
        float density = activity.getResources().getDisplayMetrics().density;
        // Sizes come in dp and pixels, with pixels being dp times density rounded: at density
        // 2.625, 300 dp is 787.5 and rounds to 788, and 150 dp is 393.75 and rounds to 394.
        assertEquals(300, size.getInt("widthDp"));
        assertEquals(150, size.getInt("heightDp"));
        assertEquals(Math.round(300 * density), size.getInt("widthPx"));
        assertEquals(Math.round(150 * density), size.getInt("heightPx"));
        assertEquals(density, size.getDouble("density"), 0.001);
    }

    @Test
    public void systemUiFiguresComeFromTheDisplay() throws Exception {
        // status_bar_height is a dimen resource in the android package; the plugin must report the
        // same pixel size.
        int statusBarId = activity.getResources().getIdentifier("status_bar_height", "dimen", "android");
        assertEquals(activity.getResources().getDimensionPixelSize(statusBarId), answer("SystemUI", "getStatusBarHeight", new JSObject()).getInt("height"));
        // The test window has no navigation bar, so its height is 0.
        assertEquals(0, answer("SystemUI", "getNavigationBarHeight", new JSObject()).getInt("height"));
        float density = activity.getResources().getDisplayMetrics().density;
        // Screen height in dp is heightPixels divided by density, rounded; for example, 1920 px at
        // density 2 gives 960.
        int screenHeightDp = Math.round(activity.getResources().getDisplayMetrics().heightPixels / density);
        assertEquals(screenHeightDp, answer("SystemUI", "getBottomSafeAreaInset", new JSObject()).getInt("screenHeight"));
        JSObject info = answer("SystemUI", "getSystemUIInfo", new JSObject());
        // screenWidth, unlike the dp screen height, is compared in pixels.
        assertEquals(activity.getResources().getDisplayMetrics().widthPixels, info.getInt("screenWidth"));
        assertEquals(false, info.getBoolean("isGestureNavigation"));
        JSObject insets = answer("SystemUI", "getWindowInsets", new JSObject());
        // viewportHeight must equal that same dp screen height.
        assertEquals(screenHeightDp, insets.getInt("viewportHeight"));
        assertEquals(0, insets.getJSObject("navigationBarInsets").getInt("bottom"));
        // Edge-to-edge was set when the plugin loaded.
        assertEquals(Color.TRANSPARENT, activity.getWindow().getNavigationBarColor());
    }

    /**
     * Gives the window a device's navigation bar and, when open, keyboard, which Robolectric has not:
     * its visible frame is the display's app area, and the root insets are set as a device reports them.
     */
    private void deviceWindow(int barPx, int keyboardPx) {
        Display display = ShadowDisplay.getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        int statusBarPx = activity.getResources().getDimensionPixelSize(activity.getResources().getIdentifier("status_bar_height", "dimen", "android"));
        // The display height becomes the app area: with a real height of 2000 px, a 60 px status
        // bar, a 96 px bar and no keyboard, it is 1844 px.
        shadowOf(display).setHeight(real.heightPixels - statusBarPx - barPx - keyboardPx);
        // Sets ViewRootImpl's private mLastWindowInsets by reflection so the root insets report
        // these values: the IME bottom inset includes the bar as barPx plus keyboardPx, and the
        // IME counts as visible only when keyboardPx is above zero.
        ReflectionHelpers.setField(activity.getWindow().getDecorView().getViewRootImpl(), "mLastWindowInsets", new WindowInsets.Builder()
            .setInsets(WindowInsets.Type.navigationBars(), Insets.of(0, 0, 0, barPx))
            .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, barPx + keyboardPx))
            .setVisible(WindowInsets.Type.ime(), keyboardPx > 0).build());
    }

    @Test
    public void aButtonBarIsNotGestureNavigationNorAnOpenKeyboardTheBar() throws Exception {
        float density = activity.getResources().getDisplayMetrics().density;
        // A 48 dp button bar with no keyboard.
        deviceWindow(Math.round(48 * density), 0);
        // A bar of that height does not count as gesture navigation.
        assertEquals(false, answer("SystemUI", "getSystemUIInfo", new JSObject()).getBoolean("isGestureNavigation"));
        // Adds a 200 dp keyboard; the reported bar height must stay 48, in dp, so the keyboard
        // part of the IME inset is not counted as bar.
        deviceWindow(Math.round(48 * density), Math.round(200 * density));
        assertEquals(48, answer("SystemUI", "getNavigationBarHeight", new JSObject()).getInt("height"));
    }

    @Test
    public void navigationModeFollowsTheSettingElseTheBottomInset() throws Exception {
        // The index in this array is the navigation_mode value written: 0 three-button, 1
        // two-button, 2 gesture, and 3, outside those, unknown.
        String[] modes = {"three-button", "two-button", "gesture", "unknown"};
        for (int mode = 0; mode < modes.length; mode++) {
            // Rewritten on each round, so getWindowInsets must read the setting afresh on every
            // call.
            Settings.Secure.putInt(activity.getContentResolver(), "navigation_mode", mode);
            assertEquals(modes[mode], answer("SystemUI", "getWindowInsets", new JSObject()).getString("navigationMode"));
        }
    }

    @Test
    public void insetsListenerGetsChangesAndRemovalNeedsAnId() throws Exception {
        // A separate Recorder registered for windowInsetsChanged keeps events apart from call
        // answers.
        AppHost.Recorder events = AppHost.listen(bridge, "SystemUI", "windowInsetsChanged");
        String id = answer("SystemUI", "addInsetsListener", new JSObject()).getString("listenerId");
        // addInsetsListener must answer with a non-empty listenerId.
        assertTrue(id != null && !id.isEmpty());

        View decor = activity.getWindow().getDecorView();
        // Dispatching empty insets to the decor view must raise a windowInsetsChanged event.
        ViewCompat.dispatchApplyWindowInsets(decor, new WindowInsetsCompat.Builder().build());
        // No navigation_mode setting is written in this test, so the event reports unknown.
        assertEquals("unknown", last(events.ok).getString("navigationMode"));

        // Without listenerId the call rejects with that message.
        call(bridge, recorder, "SystemUI", "removeInsetsListener", new JSObject());
        assertEquals("listenerId required", last(recorder.errors).getString("message"));
        call(bridge, recorder, "SystemUI", "removeInsetsListener", new JSObject().put("listenerId", id));
        // With the id the removal succeeds, and errors still holds only the earlier rejection.
        assertTrue(recorder.errors.size() == 1);
    }
}
