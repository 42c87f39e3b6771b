package com.zenvalix.x318.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.DisplayMetrics;

import com.zenvalix.x318.activity.MainApplication;

/**
 * Screen size and dp conversion, from the app's display metrics.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * dp to pixels, rounded; negative values stay negative.
     */
    public static int dp2px(float dp) {
        float px = dp * metrics().density;
        return (int) (px >= 0 ? px + 0.5f : px - 0.5f);
    }

    /**
     * Width (x) and height (y) of the screen in pixels.
     */
    public static Point getScreenSize() {
        DisplayMetrics metrics = metrics();
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    static DisplayMetrics metrics() {
        Context context = MainApplication.getAppContext();
        Resources resources = context != null ? context.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics();
    }
}
