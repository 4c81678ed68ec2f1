package com.cymevia.general.utils;

import android.content.Context;
import android.webkit.CookieManager;

/**
 * Clears the state the ad pages keep in the SDK's web views.
 */
public class SdkCookieManager {

    private static final String TAG = SdkCookieManager.class.getSimpleName();

    /**
     * SESSION (each init) and WIDGET (a widget's ad closing) both drop the pages' session
     * cookies, so a new session or the next ad of that widget starts without them.
     */
    public static void resetStorage(Context context, String widget, StorageLife storageLife) {
        // Any exception is logged and not thrown, so a failing cookie store never stops an init or
        // an ad's close.
        try {
            CookieManager cookieManager = CookieManager.getInstance();
            // With a null callback, the result of the removal is not reported. Persistent cookies
            // are kept.
            cookieManager.removeSessionCookies(null);
            // Writes the cookie store to disk so the removal outlasts the process.
            cookieManager.flush();
            KPLogger.d(TAG, "resetStorage " + storageLife + (widget != null ? " for " + widget : ""));
        } catch (Exception e) {
            KPLogger.e(TAG, "Error when trying to reset storage: " + e.getMessage());
        }
    }
}
