/*
 * Robolectric tests that launch MainActivity with share intents and check the shareReceived events
 * recorded for the web app. launch creates the activity, registers a listener through
 * AppHost.listen, then shows it. Later intents go through newIntent followed by idle. Each test
 * reads the event data with AppHost.last from the listener's successful results.
 */
package ai.reminds.mobile;

import static ai.reminds.mobile.AppHost.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * Kept after launch so later intents can be delivered to the same activity.
     */
    private ActivityController<MainActivity> controller;
    /**
     * Collects every shareReceived event the bridge sends back: ok holds events, errors holds
     * rejections.
     */
    private AppHost.Recorder listener;

    /** Launches with the intent, the web app listening for shareReceived before the window shows. */
    private void launch(Intent intent) throws Exception {
        // create stops before start and resume, so the listener is already registered when show
        // brings the activity forward.
        controller = AppHost.create(intent);
        listener = AppHost.listen(controller.get().getBridge(), "ShareReceiver", "shareReceived");
        AppHost.show(controller);
    }

    private static Intent send(String type) {
        // Sets only the action and MIME type; each test adds its own extras.
        return new Intent(Intent.ACTION_SEND).setType(type);
    }

    @Test
    public void sharedUrlReachesTheWebAppOnLaunch() throws Exception {
        // The text has spaces around it, yet the test expects type url and the value left
        // untrimmed.
        launch(send("text/plain").putExtra(Intent.EXTRA_TEXT, " https://example.com/a ").putExtra(Intent.EXTRA_SUBJECT, "A page"));
        JSObject event = last(listener.ok);
        assertEquals("url", event.getString("type"));
        assertEquals(" https://example.com/a ", event.getString("url"));
        assertEquals("A page", event.getString("title"));
    }

    @Test
    public void plainTextIsText() throws Exception {
        launch(send("text/plain").putExtra(Intent.EXTRA_TEXT, "Buy milk"));
        JSObject event = last(listener.ok);
        assertEquals("text", event.getString("type"));
        assertEquals("Buy milk", event.getString("text"));
        // Without EXTRA_SUBJECT the event has no title key at all, not an empty one.
        assertFalse(event.has("title"));
    }

    @Test
    public void imagesOnANewIntentGiveTheFirst() throws Exception {
        // A MAIN intent produces no event.
        launch(new Intent(Intent.ACTION_MAIN));
        assertTrue(listener.ok.isEmpty());

        controller.newIntent(send("image/png").putExtra(Intent.EXTRA_STREAM, Uri.parse("content://media/1")));
        // Runs the main looper's pending work so the new intent's event is recorded before the
        // check.
        AppHost.idle();
        // For an image, the stream Uri goes out in the url field.
        assertEquals("content://media/1", last(listener.ok).getString("url"));

        ArrayList<Uri> images = new ArrayList<>(List.of(Uri.parse("content://media/2"), Uri.parse("content://media/3")));
        // Two images arrive in one SEND_MULTIPLE intent.
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/jpeg").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));
        AppHost.idle();
        JSObject event = last(listener.ok);
        assertEquals("image", event.getString("type"));
        // Only the first Uri of the list is reported.
        assertEquals("content://media/2", event.getString("url"));
        // Two events in all: one per share intent, none for the MAIN launch.
        assertEquals(2, listener.ok.size());
    }

    @Test
    public void sendWithoutTextGivesNoEvent() throws Exception {
        launch(send("text/plain"));
        // A text share without EXTRA_TEXT sends nothing, and the activity still has its WebView
        // afterwards.
        assertTrue(listener.ok.isEmpty());
        assertTrue(controller.get().getBridge().getWebView() != null);
    }
}
