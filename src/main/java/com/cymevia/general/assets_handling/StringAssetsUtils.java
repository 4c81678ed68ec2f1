package com.cymevia.general.assets_handling;

import android.content.Context;

import com.cymevia.general.utils.KPLogger;

/**
 * The SDK's texts, shipped as Android string resources named by their keys.
 */
public class StringAssetsUtils {

    /** The log tag. */
    private static final String TAG = StringAssetsUtils.class.getSimpleName();

    /**
     * This method return the text of the key: the string resource of that name in the
     * application's package.
     *
     * @param context
     *            the context
     * @param key
     *            the key, the name of the string resource
     * @return the text, or "" when there is no such resource
     */
    public static String getLangString(final Context context, final String key) {
        // getIdentifier returns 0 when the package has no string resource of that name.
        int resId = context.getResources().getIdentifier(key, "string", context.getPackageName());
        if (resId == 0) {
            KPLogger.w(TAG, "No string resource named " + key);
            // A missing key gives "" rather than null, after logging a warning.
            return "";
        }
        return context.getResources().getString(resId);
    }
}
