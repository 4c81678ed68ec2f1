package com.cymevia.general.utils;

import android.webkit.WebView;

/**
 * Build switches and the server's debug switch.
 */
public class ConstantDef {

    /** A build for several server environments (see TestUtils); lets plain http through. */
    private static final String MULTI_ENV_PROPERTY = "cymevia.multi_env";

    /** A test app's build: the web view parameters carry the override waterfall URL. */
    private static final String TEST_APP_PROPERTY = "cymevia.test_app";

    /**
     * Turns web contents debugging of the SDK's web views on or off, as the server asks.
     */
    public static void setDGM(boolean enable) {
        // This switch applies to every web view in the process, not only the SDK's.
        WebView.setWebContentsDebuggingEnabled(enable);
    }

    /**
     * Off unless the build sets the system property cymevia.multi_env to true.
     */
    public static boolean isMultiEnv() {
        // Boolean.getBoolean is true only when the property is set and equals "true", ignoring
        // case; an absent property gives false.
        return Boolean.getBoolean(MULTI_ENV_PROPERTY);
    }

    /**
     * Off unless the build sets the system property cymevia.test_app to true.
     */
    public static boolean isTestApp() {
        return Boolean.getBoolean(TEST_APP_PROPERTY);
    }
}
