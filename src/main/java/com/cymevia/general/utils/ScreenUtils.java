package com.cymevia.general.utils;

import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Screen facts read from the context's resources.
 */
public class ScreenUtils {

    /** The smallest screen width, in dp, from which a device counts as a tablet. */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    /**
     * This method return whether the device is a tablet.
     *
     * @param context
     *            the context
     * @return true if the smallest screen width is at least 600dp
     */
    public static boolean getIsTablet(final Context context) {
        // smallestScreenWidthDp is the shorter side in dp and does not change when the device
        // rotates. For example, 600 counts as a tablet and 599 does not.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    /**
     * This method return the screen's width or height, as the display metrics give it for the
     * current orientation.
     *
     * @param context
     *            the context
     * @param isWidth
     *            true for the width, false for the height
     * @return the size in px
     */
    public static int getScreenSize(final Context context, final boolean isWidth) {
        // These follow the current orientation. A portrait width becomes the height after a
        // rotation.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return isWidth ? metrics.widthPixels : metrics.heightPixels;
    }
}
