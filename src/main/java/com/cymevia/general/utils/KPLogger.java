package com.cymevia.general.utils;

import android.util.Log;

/**
 * The SDK's log output, over android.util.Log; calls without a tag use the SDK's common tag.
 */
public class KPLogger {

    /** The tag used when no tag is given. */
    private static final String SDK_TAG = "CymeViaSDK";

    public static void d(String tag, String msg) {
        // String.valueOf turns a null message into "null" before it reaches android.util.Log.
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    /**
     * Uses the common SDK_TAG.
     */
    public static void w(String msg) {
        w(SDK_TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(SDK_TAG, msg);
    }
}
