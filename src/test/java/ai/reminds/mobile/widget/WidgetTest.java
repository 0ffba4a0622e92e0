/*
 * Robolectric tests for the app's home-screen widget providers, driven through
 * ShadowAppWidgetManager. Each test writes configuration into the group.ai.reminds.mobile
 * preferences, and for the pinned memo also PNG files in the app's files directory. It then places
 * a widget with createWidget and reads its inflated views. Taps are checked through the activity
 * they start. Pinned-memo navigation is checked through the broadcast its button sends, delivered
 * by hand to a new PinnedMemoWidgetProvider. Pages stay in step across widget instances.
 */
package ai.reminds.mobile.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import ai.reminds.mobile.R;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;
    private SharedPreferences prefs;
    /**
     * Shadow of the app's AppWidgetManager, used to create widgets and fetch their views.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Mode 0 is MODE_PRIVATE; the tests write their config here, so the providers must read
        // this same file.
        prefs = app.getSharedPreferences("group.ai.reminds.mobile", 0);
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    private View place(Class<? extends AppWidgetProvider> provider, int layout) {
        // createWidget returns the new widget id, and getViewFor gives the views currently set for
        // it.
        return widgets.getViewFor(widgets.createWidget(provider, layout));
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    /** Taps the view and answers the link of the activity that the tap opened. */
    private String tap(View widget, int id) {
        widget.findViewById(id).performClick();
        // getNextStartedActivity removes the intent it returns, so each tap checks only the
        // activity that tap started.
        Intent started = shadowOf(app).getNextStartedActivity();
        // The tap must open a VIEW intent, and its data string is the link returned.
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    @Test
    public void quickNoteWidgetShowsItsSubtitleAndOpensTheTextLink() {
        View widget = place(FleetingWidgetProvider.class, R.layout.widget_fleeting);
        // With no widget.config, the provider falls back to its built-in subtitle.
        assertEquals("Quick note", text(widget, R.id.widget_text));
        assertEquals("reminds://widget/fleeting/text", tap(widget, R.id.widget_container));
    }

    @Test
    public void captureSubtitlesComeFromTheConfigUnlessItIsCorrupt() {
        // commit writes synchronously, so the next widget placed already sees the new config.
        prefs.edit().putString("widget.config", "{\"fleeting\":{\"subtitle\":\"Jot\",\"cameraSubtitle\":\"Snap\",\"imageSubtitle\":\"Pick\"}}").commit();
        assertEquals("Jot", text(place(FleetingWidgetProvider.class, R.layout.widget_fleeting), R.id.widget_text));
        View camera = place(CameraWidgetProvider.class, R.layout.widget_camera);
        assertEquals("Snap", text(camera, R.id.widget_text));
        assertEquals("reminds://widget/fleeting/camera", tap(camera, R.id.widget_container));

        // Unparseable JSON replaces the earlier config.
        prefs.edit().putString("widget.config", "{corrupt").commit();
        View image = place(ImageWidgetProvider.class, R.layout.widget_image);
        // With corrupt config the image widget shows its built-in subtitle, not an imageSubtitle
        // from the earlier config.
        assertEquals("Add an image", text(image, R.id.widget_text));
        assertEquals("reminds://widget/fleeting/image", tap(image, R.id.widget_container));
    }

    /**
     * The night qualifier puts the configuration in night mode, so the provider must choose the
     * dark background, icon and text colour.
     */
    @Test
    @Config(qualifiers = "night")
    public void darkThemeUsesDarkResources() {
        View widget = place(CameraWidgetProvider.class, R.layout.widget_camera);
        // getCreatedFromResId gives the resource each drawable was loaded from.
        assertEquals(R.drawable.widget_bg_dark, shadowOf(widget.findViewById(R.id.widget_container).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.widget_icon_dark, shadowOf(((ImageView) widget.findViewById(R.id.widget_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(0xFF9F9EB2, ((TextView) widget.findViewById(R.id.widget_text)).getCurrentTextColor());
    }

    /**
     * Writes each named file as a 20x10 PNG and stores a config with memoId 7; pin(3, "p1.png",
     * "p2.png", "p3.png") stores
     * {"memoId":7,"totalPages":3,"imageFiles":["p1.png","p2.png","p3.png"]}.
     */
    private void pin(int totalPages, String... files) throws Exception {
        StringBuilder names = new StringBuilder();
        for (String file : files) {
            // A comma goes before every name but the first, decided by whether names is still
            // empty.
            names.append(names.length() == 0 ? "" : ",").append('"').append(file).append('"');
            try (FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), file))) {
                Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        // Overwrites only this key; a stored currentPage is left as it was.
        prefs.edit().putString("pinnedMemoWidgetConfig", "{\"memoId\":7,\"totalPages\":" + totalPages + ",\"imageFiles\":[" + names + "]}").commit();
    }

    private int placeMemo() {
        // Starts from the empty layout; the views the tests read afterwards come from the
        // provider's own update.
        return widgets.createWidget(PinnedMemoWidgetProvider.class, R.layout.widget_pinned_memo_empty);
    }

    private String page(int widgetId) {
        // The indicator reads one-based, as current / total.
        return text(widgets.getViewFor(widgetId), R.id.widget_page_indicator);
    }

    /** Presses the button and delivers its broadcast to the manifest's receiver, as the system does. */
    private void press(int widgetId, int button) {
        // The click sends the button's broadcast, and the last one sent is taken as the one from
        // this click.
        widgets.getViewFor(widgetId).findViewById(button).performClick();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent broadcast = sent.get(sent.size() - 1);
        // Some receiver in the manifest must accept the broadcast, since it is delivered by hand
        // below.
        assertFalse(app.getPackageManager().queryBroadcastReceivers(broadcast, 0).isEmpty());
        // A fresh provider handles the broadcast, so a page change cannot rely on state held on an
        // earlier provider object.
        new PinnedMemoWidgetProvider().onReceive(app, broadcast);
    }

    @Test
    public void pinnedMemoPagesWithoutWrappingOnEveryInstance() throws Exception {
        pin(3, "p1.png", "p2.png", "p3.png");
        int first = placeMemo();
        int second = placeMemo();
        View widget = widgets.getViewFor(first);
        assertNotNull(((ImageView) widget.findViewById(R.id.widget_image)).getDrawable());
        // The first page shows right after placing.
        assertEquals("1 / 3", page(first));
        // Tapping the image opens the memo by the id 7 from the config.
        assertEquals("reminds://widget/memo/pinned?id=7", tap(widget, R.id.widget_image));

        // Previous on the first page stays at 1 rather than wrapping to 3.
        press(first, R.id.widget_nav_prev);
        assertEquals("1 / 3", page(first));
        press(first, R.id.widget_nav_next);
        press(first, R.id.widget_nav_next);
        // Three presses from page 1 reach 2, then 3, then stay at 3.
        press(first, R.id.widget_nav_next);
        assertEquals("3 / 3", page(first));
        // The second widget shows the same page, so the position is shared, not kept per widget.
        assertEquals("3 / 3", page(second));
        press(second, R.id.widget_nav_prev);
        // Previous pressed on the second widget moves the first as well, to 2.
        assertEquals("2 / 3", page(first));
    }

    @Test
    public void pinnedMemoReadsAStringPageAndHidesNavigationForOnePage() throws Exception {
        pin(3, "p1.png", "p2.png", "p3.png");
        // A stored string "2" shows as 3 / 3, so it is parsed as a number that counts pages from
        // zero.
        prefs.edit().putString("currentPage", "2").commit();
        assertEquals("3 / 3", page(placeMemo()));

        pin(1, "only.png");
        // Removes the stored page so it does not carry over to the one-page memo.
        prefs.edit().remove("currentPage").commit();
        // With one page the whole navigation bar is GONE.
        assertEquals(View.GONE, widgets.getViewFor(placeMemo()).findViewById(R.id.widget_nav_bar).getVisibility());
    }

    @Test
    public void emptyStateShowsDefaultOrCustomText() {
        int id = placeMemo();
        // With no config at all, the empty layout shows the built-in text.
        assertEquals("No pinned memo", text(widgets.getViewFor(id), R.id.widget_empty_text));

        // A pinnedMemo.emptyText in widget.config replaces that text for a widget placed
        // afterwards.
        prefs.edit().putString("widget.config", "{\"pinnedMemo\":{\"emptyText\":\"Pin a memo\"}}").commit();
        assertEquals("Pin a memo", text(widgets.getViewFor(placeMemo()), R.id.widget_empty_text));
    }

    @Test
    public void missingImagesClearTheConfig() {
        // The config names files that were never written and is stored along with a page.
        prefs.edit()
            .putString("pinnedMemoWidgetConfig", "{\"memoId\":7,\"totalPages\":2,\"imageFiles\":[\"gone1.png\",\"gone2.png\"]}")
            .putInt("currentPage", 1)
            .commit();
        View widget = widgets.getViewFor(placeMemo());
        // Missing images put the widget in its empty state.
        assertEquals("No pinned memo", text(widget, R.id.widget_empty_text));
        // Both the config and the stored page are removed, not just ignored.
        assertNull(prefs.getString("pinnedMemoWidgetConfig", null));
        assertFalse(prefs.contains("currentPage"));
    }
}
