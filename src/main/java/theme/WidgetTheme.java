package theme;

import ai.reminds.mobile.R;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Light or dark widget resources, following the system's night mode.
 */
public final class WidgetTheme {

    private WidgetTheme() {}

    public static boolean isDarkTheme(Context context) {
        int nightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return nightMode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static int getBackgroundResource(Context context) {
        return isDarkTheme(context) ? R.drawable.widget_bg_dark : R.drawable.widget_bg;
    }

    public static int getIconResource(Context context) {
        return isDarkTheme(context) ? R.drawable.widget_icon_dark : R.drawable.widget_icon;
    }

    /**
     * The app's colour resource of that name for the current mode, or the fallback when there is
     * none.
     */
    public static int getColor(Context context, String name, int fallback) {
        int colorId = context.getResources().getIdentifier(name, "color", context.getPackageName());
        return colorId == 0 ? fallback : context.getColor(colorId);
    }
}
