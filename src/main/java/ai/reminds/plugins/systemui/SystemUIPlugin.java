/*
 * Reports status bar, navigation bar, safe-area and keyboard insets and screen size to JavaScript
 * as the Capacitor plugin "SystemUI"; the units are pixels or dp depending on the method. On load
 * it makes the window draw edge-to-edge and watches the "navigation_mode" secure setting, emitting
 * "windowInsetsChanged" on each change. addInsetsListener also emits that event on each insets
 * dispatch to the decor view. getWindowInsetsInternal builds the object used by getWindowInsets,
 * the observer and the listener alike. The observer is unregistered in handleOnDestroy.
 */
package ai.reminds.plugins.systemui;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Comprehensive System UI Management Plugin
 *
 * Provides universal handling of Android system UI elements:
 * - Status bar height
 * - Navigation bar height
 * - Bottom safe area inset
 * - Gesture navigation detection
 * - Screen dimensions
 */
@CapacitorPlugin(name = "SystemUI")
public class SystemUIPlugin extends Plugin {

    /**
     * Keyed by random UUID. A view holds one insets listener, so each add replaces the previous
     * one on the decor view; removing the last id detaches it.
     */
    private final Map<String, OnApplyWindowInsetsListener> insetsListeners = new HashMap<>();
    /**
     * Created in registerNavigationModeListener; stays null if load found no activity, and is
     * reset to null on destroy.
     */
    private ContentObserver navigationModeObserver;

    /**
     * Get status bar height in physical pixels
     */
    @PluginMethod
    public void getStatusBarHeight(PluginCall call) {
        // Returned in pixels, unlike the navigation bar height below, which is in dp.
        int height = getStatusBarHeightInternal();
        JSObject result = new JSObject();
        result.put("height", height);
        call.resolve(result);
    }

    /**
     * Get navigation bar height in logical pixels (dp)
     */
    @PluginMethod
    public void getNavigationBarHeight(PluginCall call) {
        int height = getNavigationBarHeightInternal();
        JSObject result = new JSObject();
        result.put("height", height);
        call.resolve(result);
    }

    /**
     * Get bottom safe area inset in logical pixels (dp)
     */
    @PluginMethod
    public void getBottomSafeAreaInset(PluginCall call) {
        // Without an activity, the call resolves with zeros instead of rejecting.
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            JSObject result = new JSObject();
            result.put("inset", 0);
            result.put("screenHeight", 0);
            call.resolve(result);
            return;
        }

        int inset = getBottomSafeAreaInsetInternal();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float density = metrics.density;
        // Screen height in dp, for example 2400 px at density 2.75 gives 872.7, which rounds to
        // 873.
        int screenHeight = Math.round(metrics.heightPixels / density);

        JSObject result = new JSObject();
        result.put("inset", inset);
        result.put("screenHeight", screenHeight);
        call.resolve(result);
    }

    /**
     * Get bar heights, whether gesture navigation is likely used, and screen size in pixels
     */
    @PluginMethod
    public void getSystemUIInfo(PluginCall call) {
        // The returned values mix units: the navigation bar height is in dp, while the status bar
        // height and both screen sizes are in pixels.
        int navBarHeight = getNavigationBarHeightInternal();
        int statusBarHeight = getStatusBarHeightInternal();
        boolean isGestureNavigation = isGestureNavigation(navBarHeight);

        // Get screen dimensions
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        JSObject result = new JSObject();
        result.put("navigationBarHeight", navBarHeight);
        result.put("statusBarHeight", statusBarHeight);
        result.put("isGestureNavigation", isGestureNavigation);
        result.put("screenWidth", screenWidth);
        result.put("screenHeight", screenHeight);

        call.resolve(result);
    }

    /**
     * Get complete window insets in logical pixels
     */
    @PluginMethod
    public void getWindowInsets(PluginCall call) {
        AppCompatActivity activity = getActivity();
        if (activity == null) {
            call.reject("Activity not available");
            return;
        }

        JSObject result = getWindowInsetsInternal(activity);
        call.resolve(result);
    }

    /**
     * Set up window insets listener for automatic updates
     */
    @PluginMethod(returnType = PluginMethod.RETURN_CALLBACK)
    public void addInsetsListener(PluginCall call) {
        // Set before the activity check; the listener id comes back in this single resolve, and
        // later events arrive through notifyListeners rather than through this call.
        call.setKeepAlive(true);

        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Activity not available");
            return;
        }

        String listenerId = UUID.randomUUID().toString();
        View decorView = activity.getWindow().getDecorView();

        // The lambda holds on to this activity; each dispatch rebuilds the full insets object for
        // it.
        OnApplyWindowInsetsListener listener = (v, insets) -> dispatchInsetsChanged(activity, v, insets);
        ViewCompat.setOnApplyWindowInsetsListener(decorView, listener);
        // An earlier listener stays in the map only as an id after being replaced on the view, so
        // the map can hold several ids while just one listener is attached.
        insetsListeners.put(listenerId, listener);

        JSObject result = new JSObject();
        result.put("listenerId", listenerId);
        call.resolve(result);
    }

    /**
     * Remove insets listener
     */
    @PluginMethod
    public void removeInsetsListener(PluginCall call) {
        String listenerId = call.getString("listenerId");
        if (listenerId == null) {
            call.reject("listenerId required");
            return;
        }

        // An unknown id is a no-op; removing one id while others remain leaves the attached
        // listener emitting.
        insetsListeners.remove(listenerId);
        Activity activity = getActivity();
        if (insetsListeners.isEmpty() && activity != null) {
            ViewCompat.setOnApplyWindowInsetsListener(activity.getWindow().getDecorView(), null);
        }
        call.resolve();
    }

    // Internal helper methods

    private int getStatusBarHeightInternal() {
        Context context = getContext();
        Resources resources = context.getResources();
        // Looks up the platform's own dimen in the "android" package; getIdentifier returns 0 when
        // it is absent, which gives a height of 0.
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            int heightPx = resources.getDimensionPixelSize(resourceId);
            return heightPx; // Already in pixels
        }
        return 0;
    }

    /**
     * Derives the bar height as real display height minus visible frame height minus status bar
     * pixels, then converts it to dp. For example, 2400 − 2232 − 84 = 84 px, and 84 / 2.75 = 30.5,
     * which rounds to 31 dp. The result is never below 0.
     */
    private int getNavigationBarHeightInternal() {
        Activity activity = getActivity();
        if (activity == null) return 0;

        // Get real screen metrics
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);

        int screenHeight = metrics.heightPixels;
        float density = metrics.density;

        // Get usable height
        Rect visibleFrame = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        int visibleHeight = visibleFrame.height();
        // An open keyboard is cut from the visible frame; its part above the navigation bar is added back.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(activity.getWindow().getDecorView());
        // Example: with a 900 px keyboard over an 84 px navigation bar, the visible height grows
        // by 900 − 84 = 816 px before the subtraction below.
        if (insets != null && insets.isVisible(WindowInsetsCompat.Type.ime())) {
            visibleHeight += insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
                - insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
        }

        // Calculate navigation bar height (pixels)
        int navBarHeightPx = screenHeight - visibleHeight - getStatusBarHeightInternal();
        int navBarHeightDp = Math.round(navBarHeightPx / density);

        return Math.max(0, navBarHeightDp);
    }

    private int getBottomSafeAreaInsetInternal() {
        Activity activity = getActivity();
        if (activity == null) return 0;

        // Get from the root WindowInsets
        WindowInsets insets = activity.getWindow().getDecorView().getRootView().getRootWindowInsets();
        if (insets != null) {
            // The bottom inset in pixels is converted to dp, for example 132 px / 2.75 = 48 dp.
            int insetPx = insets.getSystemWindowInsetBottom();
            float density = activity.getResources().getDisplayMetrics().density;
            int insetDp = Math.round(insetPx / density);
            return insetDp;
        }

        return 0;
    }

    /**
     * Example: 0 gives false (no bar found), 24 gives true, and 48 gives false.
     */
    private boolean isGestureNavigation(int navBarHeight) {
        // Treat a visible navigation bar of at most 25dp as gesture navigation, as the insets-based detection does
        return navBarHeight > 0 && navBarHeight <= 25;
    }

    private JSObject getWindowInsetsInternal(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // When the decor view has no root insets yet, this is null and the all-zero fallback
        // object is returned.
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(decorView.getRootView());

        if (insets == null) {
            return createEmptyInsetsObject(activity);
        }

        float density = activity.getResources().getDisplayMetrics().density;

        // Get insets in pixels
        Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        Insets navigationBarInsets = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        // System bar insets combine the status and navigation bars; addDimensions subtracts them
        // to get the viewport.
        Insets systemBarInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        boolean isKeyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime());

        // Detect navigation mode
        String navigationMode = detectNavigationMode(activity, navigationBarInsets, density);

        // Convert to logical pixels (dp)
        JSObject result = new JSObject();
        result.put("imeInsets", convertInsetsToLogical(imeInsets, density));
        result.put("navigationBarInsets", convertInsetsToLogical(navigationBarInsets, density));
        result.put("systemBarInsets", convertInsetsToLogical(systemBarInsets, density));
        result.put("isKeyboardVisible", isKeyboardVisible);
        result.put("devicePixelRatio", density);
        result.put("navigationMode", navigationMode);

        // Add screen dimensions
        addDimensions(result, activity, density, imeInsets, systemBarInsets);

        return result;
    }

    private String detectNavigationMode(Activity activity, Insets navigationBarInsets, float density) {
        // Method 1: Check system settings
        try {
            // getInt without a default throws SettingNotFoundException when the setting is
            // missing, which sends that case to the inset-based guess. Values other than 0, 1 and
            // 2 are logged and take the same path.
            int navMode = Settings.Secure.getInt(activity.getContentResolver(), "navigation_mode");
            switch (navMode) {
                case 0: // THREE_BUTTON
                    return "three-button";
                case 1: // TWO_BUTTON
                    return "two-button";
                case 2: // GESTURE
                    return "gesture";
                default:
                    Log.d("SystemUI", "Unknown navigation_mode value: " + navMode);
                    // Fall through to insets-based detection
            }
        } catch (Settings.SettingNotFoundException e) {
            // Setting not available, fall through to insets-based detection
        }

        // Method 2: Infer from bottom insets (fallback)
        return detectNavigationModeFromInsets(navigationBarInsets, density);
    }

    /**
     * Infer navigation mode from bottom navigation bar insets
     */
    private String detectNavigationModeFromInsets(Insets navigationBarInsets, float density) {
        int bottomInsetPx = navigationBarInsets.bottom;
        // Example: 63 px / 2.625 = 24 dp gives "gesture", 126 px gives 48 dp and "three-button",
        // and 0 gives "unknown". "two-button" is never inferred on this path.
        int bottomInsetDp = Math.round(bottomInsetPx / density);

        Log.d("SystemUI", "Detecting mode from insets: bottomLogical=" + bottomInsetDp);

        // If bottom inset is small (1-25dp), likely gesture navigation
        if (bottomInsetDp > 0 && bottomInsetDp <= 25) {
            return "gesture";
        }

        // If bottom inset is larger (>25dp), likely three-button navigation
        if (bottomInsetDp > 25) {
            return "three-button";
        }

        // If no bottom inset, could be hidden navigation
        return "unknown";
    }

    /**
     * Each side is divided and rounded on its own, so the four values are independent.
     */
    private JSObject convertInsetsToLogical(Insets insetsPx, float density) {
        JSObject result = new JSObject();
        result.put("top", Math.round(insetsPx.top / density));
        result.put("bottom", Math.round(insetsPx.bottom / density));
        result.put("left", Math.round(insetsPx.left / density));
        result.put("right", Math.round(insetsPx.right / density));
        return result;
    }

    private JSObject createEmptyInsets() {
        JSObject obj = new JSObject();
        obj.put("top", 0);
        obj.put("bottom", 0);
        obj.put("left", 0);
        obj.put("right", 0);
        return obj;
    }

    /**
     * Add screen and viewport dimensions to the insets object
     */
    private void addDimensions(JSObject result, Activity activity, float density, Insets imeInsets, Insets systemBarInsets) {
        // Get physical screen metrics
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int screenWidthPx = metrics.widthPixels;
        int screenHeightPx = metrics.heightPixels;

        // Convert to logical pixels
        int screenWidth = Math.round(screenWidthPx / density);
        int screenHeight = Math.round(screenHeightPx / density);

        // Calculate viewport (app content area) by subtracting system bars
        int viewportWidth = screenWidth - Math.round((systemBarInsets.left + systemBarInsets.right) / density);
        // Sides are summed in pixels before a single division, so rounding happens once. For
        // example, a 2400 px screen at 2.75 gives 873 dp; top 84 + bottom 132 + keyboard 0 = 216
        // px, or 79 dp; so the viewport height is 794.
        int viewportHeight = screenHeight - Math.round((systemBarInsets.top + systemBarInsets.bottom + imeInsets.bottom) / density);

        result.put("screenWidth", screenWidth);
        result.put("screenHeight", screenHeight);
        result.put("viewportWidth", viewportWidth);
        result.put("viewportHeight", viewportHeight);
    }

    /**
     * Fallback used when no insets exist yet: all sides zero, mode "unknown", and viewport equal
     * to the full screen in dp.
     */
    private JSObject createEmptyInsetsObject(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        float density = metrics.density;

        JSObject result = new JSObject();
        result.put("imeInsets", createEmptyInsets());
        result.put("navigationBarInsets", createEmptyInsets());
        result.put("systemBarInsets", createEmptyInsets());
        result.put("isKeyboardVisible", false);
        result.put("devicePixelRatio", density);
        result.put("navigationMode", "unknown");

        JSObject dimensions = new JSObject();
        dimensions.put("screenWidth", Math.round(metrics.widthPixels / density));
        dimensions.put("screenHeight", Math.round(metrics.heightPixels / density));
        dimensions.put("viewportWidth", Math.round(metrics.widthPixels / density));
        dimensions.put("viewportHeight", Math.round(metrics.heightPixels / density));

        // Add full-screen dimensions
        result.put("screenWidth", Math.round(metrics.widthPixels / density));
        result.put("screenHeight", Math.round(metrics.heightPixels / density));
        result.put("viewportWidth", Math.round(metrics.widthPixels / density));
        result.put("viewportHeight", Math.round(metrics.heightPixels / density));

        return result;
    }

    /**
     * Makes the navigation bar transparent and lets content draw behind the system bars, so the
     * insets reported afterwards describe bars that overlap the page. Light navigation bar
     * appearance is also requested.
     */
    private void enableEdgeToEdge() {
        Activity activity = getActivity();
        if (activity == null) return;

        Window window = activity.getWindow();
        // Set navigation bar color to transparent
        window.setNavigationBarColor(android.graphics.Color.TRANSPARENT);

        WindowCompat.setDecorFitsSystemWindows(window, false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        if (controller != null) {
            controller.setAppearanceLightNavigationBars(true);
        }
    }

    @Override
    public void load() {
        super.load();
        // Runs once at plugin load; if the activity is null, neither step does anything and no
        // observer is registered.
        enableEdgeToEdge();
        registerNavigationModeListener();
    }

    /**
     * Register listener for navigation mode changes
     */
    private void registerNavigationModeListener() {
        AppCompatActivity activity = getActivity();
        if (activity == null) return;

        navigationModeObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange) {
                // Runs on the main looper and rebuilds the insets when the setting changes, using
                // the activity captured at registration.
                notifyListeners("windowInsetsChanged", getWindowInsetsInternal(activity));
            }
        };
        // Passing false observes only this exact setting URI and not any descendants.
        activity.getContentResolver().registerContentObserver(
            Settings.Secure.getUriFor("navigation_mode"),
            false,
            navigationModeObserver
        );
    }

    @Override
    public void handleOnDestroy() {
        // Unregisters before the superclass teardown; the field is cleared so a second destroy
        // call skips this step.
        Context context = getActivity();
        if (context != null && navigationModeObserver != null) {
            context.getContentResolver().unregisterContentObserver(navigationModeObserver);
            navigationModeObserver = null;
        }
        super.handleOnDestroy();
    }

    private WindowInsetsCompat dispatchInsetsChanged(Activity activity, View v, WindowInsetsCompat insets) {
        JSObject obj = getWindowInsetsInternal(activity);
        notifyListeners("windowInsetsChanged", obj);
        // Returns the insets unconsumed, so views below the decor view still receive them.
        return insets;
    }
}
