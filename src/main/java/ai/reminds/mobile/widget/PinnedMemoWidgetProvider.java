/*
 * Shows a pinned memo one page image at a time, with previous and next buttons and a tap on the
 * image that opens the memo in MainActivity. The memo is described by JSON under
 * "pinnedMemoWidgetConfig" with memoId, totalPages and imageFiles, whose names are resolved
 * against the app's files directory. The current page is stored under "currentPage" in the same
 * preferences file, so all instances of this widget share one page. The page buttons broadcast
 * custom actions back to this provider: onReceive calls handlePageNavigation, which moves the page
 * within bounds, saves it and redraws every instance. updateWidget draws a separate empty-state
 * layout when the config is missing or unreadable, when none of its images exist on disk, or when
 * drawing fails. It deletes the stored config and page when no image file exists or when the image
 * check hits malformed JSON.
 */
package ai.reminds.mobile.widget;

import theme.WidgetTheme;

import ai.reminds.mobile.MainActivity;
import ai.reminds.mobile.R;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pinned Memo Widget Provider
 * Displays pinned memos with pagination support
 */
public class PinnedMemoWidgetProvider extends AppWidgetProvider {

    /**
     * These action strings are both set on the button PendingIntents in bindPageControls and
     * matched in onReceive, so the two uses must stay identical.
     */
    private static final String ACTION_PREV_PAGE = "ai.reminds.mobile.widget.ACTION_PREV_PAGE";
    private static final String ACTION_NEXT_PAGE = "ai.reminds.mobile.widget.ACTION_NEXT_PAGE";

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("PinnedMemoWidget", "onUpdate called with " + appWidgetIds.length + " widgets");
        for (int appWidgetId : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public final void onEnabled(Context context) {
        Log.d("PinnedMemoWidget", "Widget enabled");
    }

    @Override
    public final void onDisabled(Context context) {
        Log.d("PinnedMemoWidget", "Widget disabled");
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onEnabled and
        // onDisabled; the custom page actions then fall through to the check below.
        super.onReceive(context, intent);

        String action = intent.getAction();
        if (ACTION_PREV_PAGE.equals(action) || ACTION_NEXT_PAGE.equals(action)) {
            Log.d("PinnedMemoWidget", "Handling page navigation: " + action);
            handlePageNavigation(context, action);
        }
    }

    /**
     * Static so that handlePageNavigation and other code can redraw a widget without a provider
     * instance. The order is: load the config, check that at least one image file exists, clamp
     * the page, decode that page's bitmap, bind the controls and the click, apply the theme, and
     * push the result.
     */
    public static void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d("PinnedMemoWidget", "updateWidget called for widgetId: " + appWidgetId);

        // Try to load pinned memo configuration from SharedPreferences
        JSONObject pinnedMemoConfig = loadPinnedMemoConfig(context);
        Log.d("PinnedMemoWidget", "pinnedMemoConfig: " + (pinnedMemoConfig != null ? pinnedMemoConfig.toString() : "null"));

        // loadPinnedMemoConfig returns null both when the key is absent and when its JSON is
        // malformed, so both cases land here without clearing anything.
        if (pinnedMemoConfig == null) {
            Log.d("PinnedMemoWidget", "No pinned memo config found, showing empty state");
            showEmptyState(context, appWidgetManager, appWidgetId);
            return;
        }

        // Verify that image files exist before displaying
        try {
            // A missing or non-array "imageFiles" throws a JSONException into the outer catch,
            // which clears the stored config.
            JSONArray imageFiles = pinnedMemoConfig.getJSONArray("imageFiles");
            boolean hasValidImages = false;

            try {
                // Stops at the first file that exists, so one present file is enough even if the
                // current page's file is missing. For example, ["p0.png","p1.png"] with only
                // p1.png on disk passes, and a missing page is handled later when loadPageImage
                // returns null. A JSONException here leaves hasValidImages false, which is treated
                // as if all files were missing.
                for (int i = 0; i < imageFiles.length(); i++) {
                    String imageFileName = imageFiles.getString(i);
                    File imageFile = new File(context.getFilesDir(), imageFileName);
                    if (imageFile.exists()) {
                        hasValidImages = true;
                        break;
                    }
                }
            } catch (JSONException e) {
                Log.e("PinnedMemoWidget", "Failed to verify image files", e);
            }

            if (!hasValidImages) {
                Log.w("PinnedMemoWidget", "Config exists but all image files are missing, clearing config");
                // Clear invalid config and show empty state
                SharedPreferences prefs = context.getSharedPreferences(
                    "group.ai.reminds.mobile",
                    Context.MODE_PRIVATE
                );
                // Removing both keys means the next updateWidget and handlePageNavigation find no
                // config; apply updates the in-memory preferences at once and writes to disk
                // asynchronously.
                prefs.edit()
                    .remove("pinnedMemoWidgetConfig")
                    .remove("currentPage")
                    .apply();
                Log.d("PinnedMemoWidget", "Widget config cleared");
                showEmptyState(context, appWidgetManager, appWidgetId);
                return;
            }
        } catch (JSONException e) {
            Log.e("PinnedMemoWidget", "Failed to verify config integrity", e);
            // Config is invalid, clear and show empty state
            SharedPreferences prefs = context.getSharedPreferences(
                "group.ai.reminds.mobile",
                Context.MODE_PRIVATE
            );
            // Same reset as above, for a config whose image list could not be read at all.
            prefs.edit()
                .remove("pinnedMemoWidgetConfig")
                .remove("currentPage")
                .apply();
            Log.d("PinnedMemoWidget", "Widget config cleared");
            showEmptyState(context, appWidgetManager, appWidgetId);
            return;
        }

        // Load memo content widget layout (for showing images)
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_pinned_memo_content);

        try {
            // Extract memo info
            int memoId = pinnedMemoConfig.getInt("memoId");
            // totalPages comes from the config rather than from imageFiles.length(), so an image
            // list shorter than totalPages makes getString throw below, which ends in the empty
            // state.
            int totalPages = pinnedMemoConfig.getInt("totalPages");
            JSONArray imageFiles = pinnedMemoConfig.getJSONArray("imageFiles");

            int currentPage = getCurrentPage(context);

            // Validate current page
            if (currentPage >= totalPages) {
                // A stored page at or beyond totalPages wraps to the first page and the reset is
                // persisted. For example, page 4 with totalPages 3 becomes 0.
                currentPage = 0;
                // Save reset page to SharedPreferences
                setCurrentPage(context, 0);
            }

            // Load and display the current page image
            String imageFileName = imageFiles.getString(currentPage);
            // A page file that is missing or cannot be decoded shows the empty state but keeps the
            // config, unlike the case above where every file is gone.
            Bitmap pageImage = loadPageImage(context, imageFileName);

            if (pageImage != null) {
                views.setImageViewBitmap(R.id.widget_image, pageImage);
                views.setViewVisibility(R.id.widget_image, View.VISIBLE);
            } else {
                showEmptyState(context, appWidgetManager, appWidgetId);
                return;
            }

            // Both bindings act on the same views, so they must happen before updateAppWidget
            // pushes them.
            bindPageControls(context, views, appWidgetId, currentPage, totalPages);
            bindMemoClickIntent(context, views, appWidgetId, memoId);

            // Apply dynamic colors using the theme helpers
            int backgroundDrawable = WidgetTheme.getBackgroundResource(context);
            int iconDrawable = WidgetTheme.getIconResource(context);
            // Use same button background as empty state
            int buttonBgDrawable = WidgetTheme.isDarkTheme(context)
                ? R.drawable.widget_button_bg_dark
                : R.drawable.widget_button_bg;
            // The page indicator uses "textMuted" with its own default color, while the empty
            // state uses "textSecondary".
            int textColor = WidgetTheme.getColor(context, "textMuted", 0xFFC1C0CE);

            // Update background drawable
            views.setInt(R.id.widget_container, "setBackgroundResource", backgroundDrawable);

            // Update icon drawable
            views.setImageViewResource(R.id.widget_icon, iconDrawable);

            // Update button background drawable (same as empty state)
            views.setInt(R.id.widget_page_indicator_bg, "setBackgroundResource", buttonBgDrawable);

            // Update text color
            views.setTextColor(R.id.widget_page_indicator, textColor);

            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // The page is logged 1-based, matching the on-screen indicator.
            Log.d("PinnedMemoWidget", "Widget updated with memo ID: " + memoId + ", page: " + (currentPage + 1) + "/" + totalPages);

        } catch (JSONException e) {
            Log.e("PinnedMemoWidget", "Failed to parse widget config", e);
            showEmptyState(context, appWidgetManager, appWidgetId);
        } catch (Exception e) {
            Log.e("PinnedMemoWidget", "Failed to update widget", e);
            showEmptyState(context, appWidgetManager, appWidgetId);
        }
    }

    /**
     * Previous moves back only when page > 0, and next moves forward only when page < totalPages -
     * 1. At an edge the page is unchanged but still saved and redrawn: with totalPages 3 and page
     * 2, NEXT keeps page 2. Without a config it returns without redrawing, and a missing
     * totalPages is logged with no redraw.
     */
    private void handlePageNavigation(Context context, String action) {
        try {
            JSONObject pinnedMemoConfig = loadPinnedMemoConfig(context);
            if (pinnedMemoConfig == null) {
                Log.w("PinnedMemoWidget", "No pinned memo config found");
                return;
            }

            int totalPages = pinnedMemoConfig.getInt("totalPages");
            int currentPage = getCurrentPage(context);

            if (ACTION_PREV_PAGE.equals(action) && currentPage > 0) {
                currentPage--;
            } else if (ACTION_NEXT_PAGE.equals(action) && currentPage < totalPages - 1) {
                currentPage++;
            }

            // Save the new page
            setCurrentPage(context, currentPage);

            // Update all widget instances
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            // Every instance is redrawn because the page is stored once for all of them, not per
            // widget id.
            ComponentName thisWidget = new ComponentName(context, PinnedMemoWidgetProvider.class);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisWidget);

            for (int appWidgetId : appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetId);
            }
        } catch (JSONException e) {
            Log.e("PinnedMemoWidget", "Failed to handle page navigation", e);
        }
    }

    /**
     * Returns the parsed config, or null when the key is absent or the stored JSON is malformed.
     */
    public static JSONObject loadPinnedMemoConfig(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                "group.ai.reminds.mobile",
                Context.MODE_PRIVATE
            );
            Log.d("PinnedMemoWidget", "Reading from SharedPreferences: group.ai.reminds.mobile");
            Log.d("PinnedMemoWidget", "Looking for key: pinnedMemoWidgetConfig");
            String configJson = prefs.getString("pinnedMemoWidgetConfig", null);
            Log.d("PinnedMemoWidget", "Pinned memo config JSON: " + configJson);
            return configJson != null ? new JSONObject(configJson) : null;
        } catch (JSONException e) {
            Log.e("PinnedMemoWidget", "Failed to parse pinned memo config JSON", e);
            return null;
        }
    }

    public static int getCurrentPage(Context context) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                "group.ai.reminds.mobile",
                Context.MODE_PRIVATE
            );
            // Reads through getAll because the value may be stored as a String or as an Integer,
            // which setCurrentPage writes with putInt; a typed getter would throw on the other
            // type. For example, "2" gives 2, a non-numeric string throws into the catch and gives
            // 0, and any other type gives 0.
            java.util.Map<String, ?> allPrefs = prefs.getAll();
            Object currentPageObj = allPrefs.get("currentPage");

            // Try to parse as String first, then as Integer
            if (currentPageObj instanceof String) {
                return Integer.parseInt((String) currentPageObj);
            } else if (currentPageObj instanceof Integer) {
                return (Integer) currentPageObj;
            } else {
                return 0;
            }
        } catch (Exception e) {
            Log.e("PinnedMemoWidget", "Failed to get current page, using 0", e);
            return 0;
        }
    }

    public static void setCurrentPage(Context context, int page) {
        SharedPreferences prefs = context.getSharedPreferences(
            "group.ai.reminds.mobile",
            Context.MODE_PRIVATE
        );
        // Always stores an Integer, which the Integer branch of getCurrentPage reads back.
        prefs.edit().putInt("currentPage", page).apply();
        Log.d("PinnedMemoWidget", "Current page set to: " + page);
    }

    /**
     * Resolves the name against getFilesDir and decodes the file at full size. It returns null
     * when the file is missing, when BitmapFactory cannot decode it, or when an exception occurs.
     */
    public static Bitmap loadPageImage(Context context, String imageFileName) {
        try {
            File imageFile = new File(context.getFilesDir(), imageFileName);
            Log.d("PinnedMemoWidget", "Loading image from: " + imageFile.getAbsolutePath());

            if (!imageFile.exists()) {
                Log.e("PinnedMemoWidget", "Image file does not exist: " + imageFile.getAbsolutePath());
                return null;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

            if (bitmap != null) {
                Log.d("PinnedMemoWidget", "Bitmap loaded: " + bitmap.getWidth() + "x" + bitmap.getHeight());
            } else {
                Log.e("PinnedMemoWidget", "Failed to decode bitmap: " + imageFile.getAbsolutePath());
            }

            return bitmap;
        } catch (Exception e) {
            Log.e("PinnedMemoWidget", "Failed to load page image", e);
            return null;
        }
    }

    public static void bindPageControls(
        Context context,
        RemoteViews views,
        int appWidgetId,
        int currentPage,
        int totalPages
    ) {
        // With zero or one page the navigation bar is hidden and no button intents are created.
        if (totalPages <= 1) {
            views.setViewVisibility(R.id.widget_nav_bar, View.GONE);
            return;
        }

        views.setViewVisibility(R.id.widget_nav_bar, View.VISIBLE);
        // The indicator is 1-based, for example "2 / 5" for page index 1 of 5.
        views.setTextViewText(R.id.widget_page_indicator, (currentPage + 1) + " / " + totalPages);

        // Each widget reserves codes appWidgetId * 10 (+0 previous, +1 next, +2 the memo tap in
        // bindMemoClickIntent), so id 7 uses 70, 71 and 72. The button intents carry no widget id,
        // since the page is shared by all instances.
        int requestCodeBase = appWidgetId * 10;

        // Setup previous page button
        Intent prevIntent = new Intent(context, PinnedMemoWidgetProvider.class);
        prevIntent.setAction(ACTION_PREV_PAGE);
        PendingIntent prevPendingIntent = PendingIntent.getBroadcast(
            context,
            requestCodeBase,
            prevIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.widget_nav_prev, prevPendingIntent);

        // Setup next page button
        Intent nextIntent = new Intent(context, PinnedMemoWidgetProvider.class);
        nextIntent.setAction(ACTION_NEXT_PAGE);
        PendingIntent nextPendingIntent = PendingIntent.getBroadcast(
            context,
            requestCodeBase + 1,
            nextIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        views.setOnClickPendingIntent(R.id.widget_nav_next, nextPendingIntent);
    }

    public static void bindMemoClickIntent(Context context, RemoteViews views, int appWidgetId, int memoId) {
        // Create intent for memo detail page
        Intent memoIntent = new Intent(context, MainActivity.class);
        memoIntent.setAction(Intent.ACTION_VIEW);
        // The memo id goes into the "id" query parameter of the URI that MainActivity receives as
        // its data.
        memoIntent.setData(Uri.parse("reminds://widget/memo/pinned?id=" + memoId));
        memoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Open the memo when the page image is tapped
        int memoRequestCode = appWidgetId * 10 + 2;
        // The +2 offset follows the request-code scheme in bindPageControls, keeping this
        // PendingIntent separate from the two page buttons of the same widget.
        PendingIntent memoPendingIntent = PendingIntent.getActivity(
            context,
            memoRequestCode,
            memoIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        // Only the page image opens the memo; the navigation buttons keep their own broadcast
        // intents.
        views.setOnClickPendingIntent(R.id.widget_image, memoPendingIntent);
    }

    /**
     * Draws a separate layout with themed colors and an empty-state text. That text comes from
     * "emptyText" inside the "pinnedMemo" object of the "widget.config" JSON, or from the string
     * resource when any of these is absent or the JSON fails to parse.
     */
    public static void showEmptyState(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d("PinnedMemoWidget", "Showing empty state");

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_pinned_memo_empty);

        // Load empty text from config
        JSONObject config = null;
        try {
            SharedPreferences prefs = context.getSharedPreferences(
                "group.ai.reminds.mobile",
                Context.MODE_PRIVATE
            );
            String configJson = prefs.getString("widget.config", null);
            config = configJson != null ? new JSONObject(configJson) : null;
        } catch (org.json.JSONException e) {
            Log.e("PinnedMemoWidget", "Failed to parse widget config JSON", e);
        }

        String emptyText = context.getString(R.string.widget_no_pinned_memo); // Default fallback
        if (config != null) {
            JSONObject pinnedMemoConfig = config.optJSONObject("pinnedMemo");
            if (pinnedMemoConfig != null) {
                // With a null fallback, optString returns null only when "emptyText" is absent, so
                // an empty string in the config does replace the default.
                String customEmptyText = pinnedMemoConfig.optString("emptyText", null);
                if (customEmptyText != null) {
                    emptyText = customEmptyText;
                }
            }
        }
        views.setTextViewText(R.id.widget_empty_text, emptyText);

        // Apply dynamic colors using the theme helpers
        int backgroundDrawable = WidgetTheme.getBackgroundResource(context);
        int iconDrawable = WidgetTheme.getIconResource(context);
        // Button background depends on the theme
        int buttonBgDrawable = WidgetTheme.isDarkTheme(context)
            ? R.drawable.widget_button_bg_dark
            : R.drawable.widget_button_bg;
        // The empty state uses "textSecondary" for its message, unlike the "textMuted" page
        // indicator in the content view.
        int textColor = WidgetTheme.getColor(context, "textSecondary", 0xFF9F9EB2);

        // Update background drawable
        views.setInt(R.id.widget_empty_container, "setBackgroundResource", backgroundDrawable);

        // Update icon drawable
        views.setImageViewResource(R.id.widget_empty_icon, iconDrawable);

        // Update button background drawable
        views.setInt(R.id.widget_plus_button, "setBackgroundResource", buttonBgDrawable);

        // Update text color
        views.setTextColor(R.id.widget_empty_text, textColor);

        // Replaces the whole widget with this layout; the stored config is not touched here.
        appWidgetManager.updateAppWidget(appWidgetId, views);
        Log.d("PinnedMemoWidget", "Empty state widget updated");
    }
}
