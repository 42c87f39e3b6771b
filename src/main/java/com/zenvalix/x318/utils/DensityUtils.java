package com.zenvalix.x318.utils;

/**
 * dp to pixel conversion.
 */
public final class DensityUtils {

    private DensityUtils() {
    }

    /**
     * dp to pixels, rounded; negative values stay negative.
     */
    public static int dp2px(float dp) {
        return ScreenUtils.dp2px(dp);
    }
}
