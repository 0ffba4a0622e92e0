package ai.reminds.mobile.widget;

import theme.WidgetTheme;

import ai.reminds.mobile.MainActivity;
import ai.reminds.mobile.R;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import org.json.JSONObject;

/**
 * Fleeting Widget Provider
 * Handles fleeting widget rendering and updates
 */
public class FleetingWidgetProvider extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Every id in the array is redrawn the same way; the provider keeps no per-widget state.
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public final void onEnabled(Context context) {
        // Called when the first widget is created
    }

    @Override
    public final void onDisabled(Context context) {
        // Called when the last widget is removed
    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d("FleetingWidget", "=== updateWidget called for widgetId: " + appWidgetId + " ===");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_fleeting);
        JSONObject fleetingConfig = null;

        // Try to load widget configuration from SharedPreferences
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                "group.ai.reminds.mobile",
                Context.MODE_PRIVATE
            );
            String configJson = prefs.getString("widget.config", null);
            Log.d("FleetingWidget", "Widget config JSON: " + configJson);
            // A null preference value skips parsing, and malformed JSON throws into the catch
            // below; in both cases fleetingConfig stays null and the resource subtitle stays in
            // force.
            JSONObject config = configJson != null ? new JSONObject(configJson) : null;
            if (config != null) {
                fleetingConfig = config.optJSONObject("fleeting");
            }
        } catch (Exception e) {
            Log.e("FleetingWidget", "Failed to get widget config", e);
        }

        // Set default subtitle from strings.xml
        String subtitle = context.getString(R.string.widget_fleeting_subtitle);

        if (fleetingConfig != null) {
            // The key here is "subtitle", while the camera and image widgets read "cameraSubtitle"
            // and "imageSubtitle" from the same object. An empty string in the config still wins
            // over the default.
            subtitle = fleetingConfig.optString("subtitle", subtitle);
        }

        Log.d("FleetingWidget", "Widget subtitle: " + subtitle);

        // Update text
        views.setTextViewText(R.id.widget_text, subtitle);

        // Apply dynamic colors using the theme helpers
        int backgroundDrawable = WidgetTheme.getBackgroundResource(context);
        int iconDrawable = WidgetTheme.getIconResource(context);
        // Passes a default opaque ARGB color to WidgetTheme.getColor for the "textSecondary"
        // entry.
        int textColor = WidgetTheme.getColor(context, "textSecondary", 0xFF9F9EB2);

        // Update background drawable
        views.setInt(R.id.widget_container, "setBackgroundResource", backgroundDrawable);

        // Update icon drawable
        views.setImageViewResource(R.id.widget_icon, iconDrawable);

        // Update text color
        views.setTextColor(R.id.widget_text, textColor);

        // Create ACTION_VIEW intent with text mode URL
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("reminds://widget/fleeting/text"));
        // CLEAR_TOP drops any activities above an existing MainActivity in its task; the text mode
        // is carried only by the data URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Log.d("FleetingWidget", "Created intent - Action: " + intent.getAction() + ", Data: " + intent.getData());

        // Distinct request code per widget type
        int requestCode = 0; // Fleeting Text: 0
        // Request code 0 differs from the image (1) and camera (2) widgets. FLAG_UPDATE_CURRENT
        // reuses a matching PendingIntent and replaces its extras, and FLAG_IMMUTABLE stops the
        // sender from filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Binding the click to the container makes the entire widget tappable.
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

        Log.d("FleetingWidget", "Widget click listener set");

        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

        Log.d("FleetingWidget", "Widget updated successfully");
    }
}
