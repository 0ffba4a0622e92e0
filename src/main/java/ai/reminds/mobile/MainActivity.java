/*
 * Hosts the Capacitor web app and turns Android share intents into JSON events for the
 * ShareReceiver plugin. Both onCreate (cold start) and onNewIntent (activity already running) pass
 * the current intent to handleIntent. handleIntent classifies a plain-text share as a URL or as
 * text, or reads an image URI from one or several streams, and builds a JSObject with a type, a
 * url or text, and an optional title. Delivery is posted to the WebView's message queue, so
 * sendShareToPlugin runs after the current lifecycle callback returns rather than inline.
 */
package ai.reminds.mobile;

import ai.reminds.plugins.sharereceiver.ShareReceiverPlugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.util.ArrayList;

public class MainActivity extends BridgeActivity {

    /**
     * Helper method to get ShareReceiverPlugin instance and call notifyShareReceived
     */
    public static void sendShareToPlugin(MainActivity activity, JSObject shareEvent) {
        // Looks up the plugin registered under the name "ShareReceiver" on the bridge and casts
        // its instance; when that instance is null the event is dropped without any log.
        ShareReceiverPlugin shareReceiverPlugin =
            (ShareReceiverPlugin) activity.getBridge().getPlugin("ShareReceiver").getInstance();
        if (shareReceiverPlugin != null) {
            shareReceiverPlugin.notifyShareReceived(shareEvent);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {
        Log.d("MainActivity", "=== onNewIntent called ===");
        Log.d("MainActivity", "Action: " + (intent != null ? intent.getAction() : "null"));
        Log.d("MainActivity", "Data: " + (intent != null ? intent.getData() : "null"));

        // setIntent replaces the intent that getIntent returns, so later getIntent calls see this
        // share rather than the intent that first launched the activity.
        setIntent(intent);
        super.onNewIntent(intent);

        // Handles a share that arrives while the activity already exists, the counterpart of the
        // call at the end of onCreate.
        handleIntent(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Install AndroidX SplashScreen compatibility
        SplashScreen.installSplashScreen(this);

        // installSplashScreen above has to run before this call, as the AndroidX splash API
        // requires; getBridge is used only after this call.
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Log.d("MainActivity", "=== onCreate called ===");
        Log.d("MainActivity", "Action: " + (intent != null ? intent.getAction() : "null"));
        Log.d("MainActivity", "Data: " + (intent != null ? intent.getData() : "null"));

        // Disable navigation bar contrast enforcement
        getWindow().setNavigationBarContrastEnforced(false);

        // Fix the WebView text zoom at 100%
        getBridge().getWebView().getSettings().setTextZoom(100);

        // Handle share intent
        handleIntent(getIntent());
    }

    public final void handleIntent(Intent intent) {
        if (intent == null) return;

        String action = intent.getAction();
        String type = intent.getType();

        // The type null check is needed because the image branch calls type.startsWith, which
        // would throw on a share without a MIME type.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            // Handle text/URL sharing
            if ("text/plain".equals(type)) {
                // A text share with no EXTRA_TEXT sends nothing; the subject is optional and
                // becomes "title" only when present.
                String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
                String sharedSubject = intent.getStringExtra(Intent.EXTRA_SUBJECT);

                if (sharedText != null) {
                    JSObject shareEvent = new JSObject();

                    // Check if it's a valid URL
                    String trimmedText = sharedText.trim();
                    boolean isUrl = false;

                    if (trimmedText.startsWith("http://") || trimmedText.startsWith("https://")) {
                        try {
                            Uri uri = Uri.parse(trimmedText);
                            if (uri.getHost() != null && !uri.getHost().isEmpty()) {
                                isUrl = true;
                            }
                        } catch (Exception e) {
                            isUrl = false;
                        }
                    }

                    if (isUrl) {
                        // It's a URL - treat as URL type
                        shareEvent.put("type", "url");
                        // Stores the original untrimmed text, not trimmedText, so surrounding
                        // whitespace reaches the plugin unchanged.
                        shareEvent.put("url", sharedText);
                        if (sharedSubject != null) {
                            shareEvent.put("title", sharedSubject);
                        }
                    } else {
                        // It's text content
                        shareEvent.put("type", "text");
                        shareEvent.put("text", sharedText);
                        if (sharedSubject != null) {
                            shareEvent.put("title", sharedSubject);
                        }
                    }

                    // Notify the plugin from the WebView's message queue
                    getBridge().getWebView().post(() -> {
                        // The lambda captures this particular shareEvent, so each posted runnable
                        // delivers its own event even if another intent is handled before it runs.
                        sendShareToPlugin(this, shareEvent);
                    });
                }
            }
            // Handle single image sharing
            else if (type.startsWith("image/")) {
                // The stream URI is sent as its string form; an image share without EXTRA_STREAM
                // produces no event.
                Uri imageUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                if (imageUri != null) {
                    JSObject shareEvent = new JSObject();
                    shareEvent.put("type", "image");
                    shareEvent.put("url", imageUri.toString());

                    // Notify the plugin from the WebView's message queue
                    getBridge().getWebView().post(() -> {
                        sendShareToPlugin(this, shareEvent);
                    });
                }
            }
        }
        // Handle multiple images sharing
        else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null && type.startsWith("image/")) {
            // Only the first URI of a multi-image share is forwarded and the rest are ignored; a
            // missing or empty list produces no event.
            ArrayList<Uri> imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (imageUris != null && !imageUris.isEmpty()) {
                // Create share event with first image
                JSObject shareEvent = new JSObject();
                shareEvent.put("type", "image");
                shareEvent.put("url", imageUris.get(0).toString());

                // Notify the plugin from the WebView's message queue
                getBridge().getWebView().post(() -> {
                    sendShareToPlugin(this, shareEvent);
                });
            }
        }
    }
}
