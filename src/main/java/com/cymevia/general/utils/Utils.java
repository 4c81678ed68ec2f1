package com.cymevia.general.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;

import java.util.Random;
import java.util.UUID;

/**
 * Helpers shared by the SDK: what preInitiate keeps for later calls, ids, and view helpers.
 */
public class Utils {

    private static final String TAG = Utils.class.getSimpleName();

    private static String sDefaultUserAgent;
    private static String sSessionId;
    private static final Random sRandom = new Random();

    /**
     * Keeps the default user agent, which later requests send.
     */
    public static void preInitiate(Context context) {
        // The agent is read once per process. If both sources give null, the next call tries
        // again.
        if (sDefaultUserAgent == null) {
            try {
                // On any failure, the system http.agent property is used instead.
                sDefaultUserAgent = WebSettings.getDefaultUserAgent(context.getApplicationContext());
            } catch (Exception e) {
                KPLogger.e(TAG, "Error when trying to read the default user agent: " + e.getMessage());
                sDefaultUserAgent = System.getProperty("http.agent");
            }
        }
    }

    /**
     * One id for the whole process, made on first use.
     */
    public static synchronized String getSessionId(Context context) {
        // The method is synchronized, so two threads making the first call get the same id.
        if (sSessionId == null) {
            sSessionId = UUID.randomUUID().toString();
        }
        return sSessionId;
    }

    /**
     * A new value on every call, so a request is never answered from a cache.
     */
    public static String getCacheBuster() {
        // The time in ms is followed by a random number in [0, 99999] with no padding. For
        // example, time 5000 and random 42 give "500042".
        return System.currentTimeMillis() + "" + sRandom.nextInt(100000);
    }

    public static String getDefaultUserAgent() {
        // Before preInitiate, or if it found nothing, this falls back to http.agent and then to
        // "". It never returns null.
        return sDefaultUserAgent != null ? sDefaultUserAgent : System.getProperty("http.agent", "");
    }

    public static int dpTOpx(Context context, int dp) {
        // The value is rounded to the nearest px. For example, 10 dp at density 2.625 gives 26.25,
        // which becomes 26.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics()));
    }

    /**
     * Calls the listener once, after the next layout pass of the view.
     */
    public static void setOnGlobalLayoutFinishListener(final View view, final OnGlobalLayoutFinishedListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener is removed before the call, so the listener runs only once even if
                // more layout passes follow.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                listener.onLayoutFinished();
            }
        });
    }

    public interface OnGlobalLayoutFinishedListener {
        void onLayoutFinished();
    }

    /**
     * A handler bound to the given looper.
     */
    public static class StaticHandler extends Handler {
        /**
         * The handler uses the given looper, never the creating thread's own.
         */
        public StaticHandler(Looper looper) {
            super(looper);
        }
    }
}
