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
 * Camera Widget Provider
 * Handles camera widget rendering and updates
 */
public class CameraWidgetProvider extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each id gets a fresh RemoteViews built from scratch; nothing is kept between calls.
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
        Log.d("CameraWidget", "=== updateWidget called for widgetId: " + appWidgetId + " ===");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_camera);
        JSONObject fleetingConfig = null;

        // Try to load widget configuration from SharedPreferences
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                "group.ai.reminds.mobile",
                Context.MODE_PRIVATE
            );
            String configJson = prefs.getString("widget.config", null);
            Log.d("CameraWidget", "Widget config JSON: " + configJson);
            // A missing preference yields a null config, and malformed JSON throws a JSONException
            // that the catch below logs; either way fleetingConfig stays null and the default
            // subtitle is shown.
            JSONObject config = configJson != null ? new JSONObject(configJson) : null;
            if (config != null) {
                fleetingConfig = config.optJSONObject("fleeting");
            }
        } catch (Exception e) {
            Log.e("CameraWidget", "Failed to get widget config", e);
        }

        // Set default subtitle from strings.xml
        String subtitle = context.getString(R.string.widget_camera_subtitle);

        if (fleetingConfig != null) {
            // optString falls back only when the key is absent, so an empty string in the config
            // replaces the default with blank text.
            subtitle = fleetingConfig.optString("cameraSubtitle", subtitle);
        }

        Log.d("CameraWidget", "Widget subtitle: " + subtitle);

        // Update text
        views.setTextViewText(R.id.widget_text, subtitle);

        // Apply dynamic colors using the theme helpers
        int backgroundDrawable = WidgetTheme.getBackgroundResource(context);
        int iconDrawable = WidgetTheme.getIconResource(context);
        // The third argument is passed to WidgetTheme.getColor as a default opaque ARGB color for
        // the "textSecondary" entry.
        int textColor = WidgetTheme.getColor(context, "textSecondary", 0xFF9F9EB2);

        // Update background drawable
        views.setInt(R.id.widget_container, "setBackgroundResource", backgroundDrawable);

        // Update icon drawable
        views.setImageViewResource(R.id.widget_icon, iconDrawable);

        // Update text color
        views.setTextColor(R.id.widget_text, textColor);

        // Create ACTION_VIEW intent with camera mode URL
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("reminds://widget/fleeting/camera"));
        // CLEAR_TOP removes any activities above an existing MainActivity in its task; the
        // widget's mode travels only as the intent's data URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Log.d("CameraWidget", "Created intent - Action: " + intent.getAction() + ", Data: " + intent.getData());

        // Distinct request code per widget type
        int requestCode = 2; // Camera: 2
        // Request code 2 is distinct from the fleeting (0) and image (1) widgets. With
        // FLAG_UPDATE_CURRENT, a matching existing PendingIntent is reused with its extras
        // replaced. FLAG_IMMUTABLE keeps the sender from filling in the intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The whole container is the tap target, so any touch on the widget launches the camera
        // URI.
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

        Log.d("CameraWidget", "Widget click listener set");

        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

        Log.d("CameraWidget", "Widget updated successfully");
    }
}
