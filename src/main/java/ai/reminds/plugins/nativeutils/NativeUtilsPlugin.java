package ai.reminds.plugins.nativeutils;

import android.content.Context;
import android.content.res.Resources;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * NativeUtils Plugin for Android
 * Provides native utility functions for the app
 */
@CapacitorPlugin(name = "NativeUtils")
public class NativeUtilsPlugin extends Plugin {

    @PluginMethod
    public void getWidgetDimensions(PluginCall call) {
        try {
            Context context = getContext();
            Resources resources = context.getResources();

            // Get dimension resources
            int widthResId = resources.getIdentifier("widget_pinned_content_width", "dimen", context.getPackageName());
            int heightResId = resources.getIdentifier("widget_pinned_content_height", "dimen", context.getPackageName());

            // getIdentifier returns 0 when the app package has no dimen with that name.
            if (widthResId == 0 || heightResId == 0) {
                call.reject("Widget dimensions not found in resources");
                return;
            }

            // Get dimension values in pixels
            int widthPx = resources.getDimensionPixelSize(widthResId);
            int heightPx = resources.getDimensionPixelSize(heightResId);

            // Get density for conversion to logical pixels
            float density = resources.getDisplayMetrics().density;

            // Convert to logical pixels (dp)
            int widthDp = Math.round(widthPx / density);
            int heightDp = Math.round(heightPx / density);

            // Return both pixels and logical pixels for flexibility
            JSObject result = new JSObject();
            result.put("widthDp", widthDp);
            result.put("heightDp", heightDp);
            result.put("widthPx", widthPx);
            result.put("heightPx", heightPx);
            result.put("density", density);

            call.resolve(result);
        } catch (Exception e) {
            // Rejects without passing the exception object.
            call.reject("Failed to get widget dimensions: " + e.getMessage());
        }
    }
}
