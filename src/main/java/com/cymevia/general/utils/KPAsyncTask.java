/*
 * Runs doInBackground on a shared cached thread pool, then posts its result to the main looper,
 * where onPostExecute receives it; if doInBackground throws, the exception is logged and
 * onPostExecute is never called.
 */
package com.cymevia.general.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Work done on a worker thread, whose result is handed to onPostExecute on the main thread.
 *
 * @param <T> the result type
 */
public abstract class KPAsyncTask<T> {

    private static final String TAG = KPAsyncTask.class.getSimpleName();
    /**
     * One pool shared by all tasks: idle threads are reused, and new threads are made when all are
     * busy.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private volatile boolean mCancelled;

    protected abstract T doInBackground();

    protected abstract void onPostExecute(T result);

    public boolean isCancelled() {
        return mCancelled;
    }

    public void cancel() {
        mCancelled = true;
    }

    public void execute() {
        // The handler is bound to the main looper rather than the caller's, so execute can be
        // called from any thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final T result = doInBackground();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onPostExecute(result);
                        }
                    });
                } catch (Exception e) {
                    KPLogger.e(TAG, "Error in background work: " + e.getMessage());
                }
            }
        });
    }
}
