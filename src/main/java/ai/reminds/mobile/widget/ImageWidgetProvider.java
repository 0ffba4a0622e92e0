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
 * Image Widget Provider
 * Handles image widget rendering and updates
 */
public class ImageWidgetProvider extends AppWidgetProvider {

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each listed id is rebuilt independently through updateWidget, with no state carried from
        // one to the next.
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
        Log.d("ImageWidget", "=== updateWidget called for widgetId: " + appWidgetId + " ===");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_image);
        JSONObject fleetingConfig = null;

        // Try to load widget configuration from SharedPreferences
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                "group.ai.reminds.mobile",
                Context.MODE_PRIVATE
            );
            String configJson = prefs.getString("widget.config", null);
            Log.d("ImageWidget", "Widget config JSON: " + configJson);
            // If the preference is absent no parse is attempted; if it holds malformed JSON the
            // exception is logged below. Both leave fleetingConfig null, so the resource subtitle
            // is used.
            JSONObject config = configJson != null ? new JSONObject(configJson) : null;
            if (config != null) {
                fleetingConfig = config.optJSONObject("fleeting");
            }
        } catch (Exception e) {
            Log.e("ImageWidget", "Failed to get widget config", e);
        }

        // Set default subtitle from strings.xml
        String subtitle = context.getString(R.string.widget_image_subtitle);

        if (fleetingConfig != null) {
            // optString keeps the default only when "imageSubtitle" is missing; an explicit empty
            // string blanks the label.
            subtitle = fleetingConfig.optString("imageSubtitle", subtitle);
        }

        Log.d("ImageWidget", "Widget subtitle: " + subtitle);

        // Update text
        views.setTextViewText(R.id.widget_text, subtitle);

        // Apply dynamic colors using the theme helpers
        int backgroundDrawable = WidgetTheme.getBackgroundResource(context);
        int iconDrawable = WidgetTheme.getIconResource(context);
        // The opaque ARGB value is passed to WidgetTheme.getColor as the default for
        // "textSecondary".
        int textColor = WidgetTheme.getColor(context, "textSecondary", 0xFF9F9EB2);

        // Update background drawable
        views.setInt(R.id.widget_container, "setBackgroundResource", backgroundDrawable);

        // Update icon drawable
        views.setImageViewResource(R.id.widget_icon, iconDrawable);

        // Update text color
        views.setTextColor(R.id.widget_text, textColor);

        // Create ACTION_VIEW intent with image mode URL
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("reminds://widget/fleeting/image"));
        // CLEAR_TOP clears any activities stacked above an existing MainActivity in its task; the
        // image mode is conveyed only through the data URI.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Log.d("ImageWidget", "Created intent - Action: " + intent.getAction() + ", Data: " + intent.getData());

        // Distinct request code per widget type
        int requestCode = 1; // Fleeting Image: 1
        // Request code 1 sits between the text (0) and camera (2) widgets. FLAG_UPDATE_CURRENT
        // reuses a matching PendingIntent with fresh extras, and FLAG_IMMUTABLE prevents fill-in
        // by the sender.
        PendingIntent pendingIntent = PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The click is bound to the container, so the whole widget opens the image URI.
        views.setOnClickPendingIntent(R.id.widget_container, pendingIntent);

        Log.d("ImageWidget", "Widget click listener set");

        // Update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);

        Log.d("ImageWidget", "Widget updated successfully");
    }
}
