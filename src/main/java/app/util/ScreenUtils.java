package app.util;

import android.content.Context;

/**
 * Screen metrics.
 */
public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** The width of the screen in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
