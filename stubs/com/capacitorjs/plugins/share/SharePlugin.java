package com.capacitorjs.plugins.share;

import android.content.ComponentName;
import android.content.Intent;

/**
 * Stand-in for the Share plugin of npm's @capacitor/share, which keeps the share target that the
 * user chose in a private field: here the field and the two calls that the app's receiver makes.
 */
public class SharePlugin {

    public ComponentName chosenComponent;

    public static void setChosenComponent(SharePlugin plugin, ComponentName component) {
        plugin.chosenComponent = component;
    }

    /**
     * The chosen share target of the chooser's result intent, as read below API 33.
     */
    @SuppressWarnings("deprecation")
    public static ComponentName getLegacyChosenComponent(SharePlugin plugin, Intent intent) {
        return intent.getParcelableExtra(Intent.EXTRA_CHOSEN_COMPONENT);
    }
}
