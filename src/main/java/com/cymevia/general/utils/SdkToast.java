package com.cymevia.general.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Shows the SDK's toasts, on the main thread whatever thread asks.
 */
public class SdkToast {

    /** The instance, bound to the application context it was made for. */
    private static SdkToast sInstance;

    /** The application context the toasts are made with. */
    private final Context mContext;

    /** The handler of the main thread. */
    private final Handler mMainHandler;

    /**
     * Instantiates a new SDK toast.
     *
     * @param context
     *            the application context
     */
    private SdkToast(final Context context) {
        mContext = context;
        // The handler is bound to the main looper, whichever thread builds the instance.
        mMainHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * This method return the SDK toast of the context's application.
     *
     * @param context
     *            any context of the application
     * @return the SDK toast
     */
    public static synchronized SdkToast getSdkInstance(final Context context) {
        // Only the application context is kept in the static field, so no activity is held by it.
        // When getApplicationContext returns null, the given context is used instead.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        // A new instance is made when the application changes (a new process or test run), so a
        // toast is never made with a stale context.
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new SdkToast(appContext);
        }
        return sInstance;
    }

    /**
     * Shows a toast; right away on the main thread, else posted to it.
     *
     * @param message
     *            the text
     * @param duration
     *            Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public void showToast(final String message, final int duration) {
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, message, duration).show();
            }
        };
        // On the main thread the toast is shown at once. Other threads may have no Looper for
        // Toast.makeText, so the toast is posted to the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            mMainHandler.post(show);
        }
    }
}
