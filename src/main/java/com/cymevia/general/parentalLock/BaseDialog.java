package com.cymevia.general.parentalLock;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.cymevia.general.utils.KPLogger;
import com.cymevia.general.utils.Utils;

/**
 * Dialog tied to the Activity it was created from; it must be shown through openDialog, which
 * checks the activity, keeps the activity's system UI flags and can let the activity follow the
 * sensor orientation while shown.
 */
public class BaseDialog extends Dialog { 

	/** The log tag. */
	private final String TAG = BaseDialog.class.getSimpleName();

    /** The allow automatically change orientation. */
    private boolean mIsAllowedToChangeOrientation;

    /** The calling activity. */
    protected Activity mCallingActivity;

    /** The time of the last openDialog call, in ms. */
    private long mDisplayStartTime;

    /** The current orientation state. */
    protected int mCurrentOrientationState = -1;

    /** The is waiting to open. */
    protected boolean mIsWaitingToOpen;

    /** The mStaticHandler. */
    private Utils.StaticHandler mStaticHandler;

    /* constructors */
    /**
     * Instantiates a new base dialog.
     * 
     * @param context
     *            the context
     */
    public BaseDialog(final Context context) {
        super(context);
        initDialog(context, false);
    }

    /**
     * Instantiates a new base dialog.
     * 
     * @param context
     *            the context
     * @param themeResID
     *            the theme res id
     */
    public BaseDialog(final Context context, final int themeResID) {
        super(context, themeResID);
        initDialog(context, false);
    }

    /**
     * Instantiates a new base dialog.
     * 
     * @param context
     *            the context
     * @param themeResID
     *            the theme res id
     * @param alsoChangeOrientation
     *            the also change orientation
     */
    public BaseDialog(final Context context, final int themeResID, final boolean alsoChangeOrientation) {
        super(context, themeResID);
        initDialog(context, alsoChangeOrientation);
    }

    /**
     * Inits the configuration helper view.
     * 
     * @param view
     *            the view
     */
    private void initConfigurationHelperView(final View view) {
        if (view instanceof ViewGroup) {
            View configurationView = new ConfigurationHelperView(getContext());
            ((ViewGroup) view).addView(configurationView);
        }
    }

    /**
     * Inits the dialog.
     * 
     * @param context
     *            the context
     * @param changeOrientation
     *            the also change orientation
     */
    private void initDialog(Context context, final boolean changeOrientation) {
        if (context != null) {
            try {
                // A ContextWrapper is unwrapped one level only; if its base context is not an
                // Activity the cast fails, the error is logged, and mCallingActivity stays null, so
                // openDialog and closeDialog do nothing.
                if (context instanceof Activity) {
                    mCallingActivity = (Activity) context;
                } else if (context instanceof ContextWrapper) {
                    mCallingActivity = (Activity) ((ContextWrapper) context).getBaseContext();
                }
            } catch (Exception e) {
                KPLogger.e(TAG, "The dialog needs an Activity context: " + e.getMessage());
            }

        }

        mIsAllowedToChangeOrientation = changeOrientation;

        setOnDismissListener(new DialogInterface.OnDismissListener() {

            /*
             * (non-Javadoc)
             * 
             * @see android.content.DialogInterface.OnDismissListener#onDismiss(android .content.DialogInterface)
             */
            @Override
            public void onDismiss(final DialogInterface dialog) {
                // Orientation is restored only while the activity is still alive and orientation
                // handling was enabled.
                if ((mCallingActivity != null) && !mCallingActivity.isFinishing()) {
                    if (mIsAllowedToChangeOrientation) {
                        restoreUserOriginalOrientation();
                    }
                }
            }
        });
    }

    /**
     * This method close the dialog.
     */
    public void closeDialog() {
        if ((mCallingActivity != null) && !mCallingActivity.isDestroyed()) {
            dismiss();
        }
    }

    /**
     * This method return whether the dialog is valid for display.
     * 
     * @return true, if successful
     */
    public boolean getIsCanOpen() {
        // This base class never reports itself as able to open.
        return false;
    }

    /**
     * This method return the <code>Handler</code> object.
     * 
     * @return Handler
     */
    protected Utils.StaticHandler getMyHandlerInstance() {
        if (mStaticHandler == null) {
            mStaticHandler = new Utils.StaticHandler(Looper.getMainLooper()) {

                @Override
                public void handleMessage(final Message msg) {
                }

            };
        }
        return mStaticHandler;
    }

    /**
     * This method return the total display duration of the dialog,calculated from the display time until the dismiss.
     * 
     * @return the total display duration of the dialog
     */
    public int getTotalDisplayDuration() {
        // Counts from the last openDialog call; before any open the start time is 0, so the value
        // is the whole epoch time in seconds.
        long duration = System.currentTimeMillis() - mDisplayStartTime;
        // Whole seconds, rounded down, e.g. 2500 ms gives 2.
        return (int) (duration / 1000);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Dialog#onDetachedFromWindow()
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Restoring here as well as on dismiss covers a window that is removed without a dismiss.
        if (mIsAllowedToChangeOrientation) {
            restoreUserOriginalOrientation();
        }
    }

    /**
     * On dialog configuration change.
     * 
     * @param isPortrait
     *            the is portrait
     */
    protected void onDialogOrientationChange(final boolean isPortrait) {
    }

    /**
     * On dialog focus change.
     * 
     * @param hasWindowFocus
     *            the has window focus
     */
    protected void onDialogFocusChange(final boolean hasWindowFocus) {
    }

    /**
     * On dialog visibility change.
     * 
     * @param visibility
     *            the visibility
     */
    protected void onDialogVisibilityChange(final int visibility) {
    }

    /**
     * On dialog window visibility change.
     * 
     * @param isVisible
     *            the is visible
     */
    protected void onDialogWindowVisibilityChange(final boolean isVisible) {
    }

    /**
     * Open dialog helper.
     */
    public void openDialog() {
        if ((mCallingActivity != null) && !mCallingActivity.isFinishing()) {
            if (!isShowing()) {

                if (getWindow() != null) {
                    // The window is made non-focusable while it is shown so that copying the
                    // activity's system UI visibility is not undone by the dialog taking focus.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                    getWindow().getDecorView().setSystemUiVisibility(mCallingActivity.getWindow().getDecorView().getSystemUiVisibility());
                }

                mDisplayStartTime = System.currentTimeMillis();
                // super.show() is called directly because this class overrides show() to refuse.
                super.show();
                if (getWindow() != null) {
                    // Focus is given back once the window is shown, and updateViewLayout below
                    // applies the cleared flag to the live window.
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                }
                // update the WindowManager with the change we made above
                WindowManager windowManager = (WindowManager) mCallingActivity.getSystemService(Context.WINDOW_SERVICE);
                windowManager.updateViewLayout(getWindow().getDecorView(), getWindow().getAttributes());
                if (mIsAllowedToChangeOrientation) {
                    // The current orientation is saved before switching to sensor so that
                    // dismissal restores the user's setting.
                    saveUserOriginalOrientation();
                    mCallingActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                }
            }
        }
    }

    /**
     * This method restore the user's phone original orientation settings.
     */
    public void restoreUserOriginalOrientation() {
        // No null check on mCallingActivity, unlike the other methods that use it.
        mCallingActivity.setRequestedOrientation(mCurrentOrientationState);
    }

    /**
     * This method save the user's phone original orientation settings.
     */
    public void saveUserOriginalOrientation() {
        if ((mCallingActivity != null) && !mCallingActivity.isFinishing()) {
            mCurrentOrientationState = mCallingActivity.getRequestedOrientation();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Dialog#setContentView(android.view.View)
     */
    @Override
    public void setContentView(final View view) {
        super.setContentView(view);
        // The helper view is added only when the content view is a ViewGroup; otherwise none of
        // the orientation, focus or visibility hooks below are called.
        initConfigurationHelperView(view);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Dialog#setContentView(android.view.View, android.view.ViewGroup.LayoutParams)
     */
    @Override
    public void setContentView(final View view, final android.view.ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        initConfigurationHelperView(view);
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.app.Dialog#show()
     */
    @Override
    public void show() {
        try {
            // Calling show() always logs this message and returns without showing the dialog.
            throw new DialogException();
        } catch (Exception e) {
            KPLogger.e(TAG, "Error when trying to open dialog: " + e.getMessage());
            return;
        }
    }

    /**
     * The Class ConfigurationHelperView.
     */
    public class ConfigurationHelperView extends View {

        /**
         * Instantiates a new configuration helper view.
         * 
         * @param context
         *            the context
         */
        public ConfigurationHelperView(final Context context) {
            super(context);

        }

        /*
         * (non-Javadoc)
         * 
         * @see android.view.View#onConfigurationChanged(android.content.res.Configuration)
         */
        @Override
        protected void onConfigurationChanged(final Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            // Any orientation other than landscape, including undefined, is passed on as portrait.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                onDialogOrientationChange(false);
            } else {
                onDialogOrientationChange(true);
            }
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.view.View#onVisibilityChanged(android.view.View, int)
         */
        @Override
        protected void onVisibilityChanged(final View changedView, final int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            onDialogVisibilityChange(visibility);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.view.View#onWindowFocusChanged(boolean)
         */
        @Override
        public void onWindowFocusChanged(final boolean hasWindowFocus) {
            super.onWindowFocusChanged(hasWindowFocus);
            onDialogFocusChange(hasWindowFocus);
        }

        /*
         * (non-Javadoc)
         * 
         * @see android.view.View#onWindowVisibilityChanged(int)
         */
        @Override
        protected void onWindowVisibilityChanged(final int visibility) {
            super.onWindowVisibilityChanged(visibility);
            switch (visibility) {
                case View.VISIBLE:
                    onDialogWindowVisibilityChange(true);
                    break;
                case View.GONE:
                case View.INVISIBLE:
                    onDialogWindowVisibilityChange(false);
                    break;
            }
        }
    }

    /**
     * The Class DialogException.
     */
    private class DialogException extends Exception {
        /** The Constant serialVersionUID. */
        private static final long serialVersionUID = 1L;

        /*
         * (non-Javadoc)
         * 
         * @see java.lang.Throwable#getMessage()
         */
        @Override
        public String getMessage() {
            return "Don't use the show() method\n" + "Use openDialog() instead!";
        }
    }

}
