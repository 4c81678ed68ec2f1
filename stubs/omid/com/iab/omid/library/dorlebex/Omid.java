/*
 * A plain stand-in for IAB's Open Measurement SDK, which no package registry serves: only the calls
 * the SDK's OMService and OMSessionAdapter make. Not the real measurement library.
 */
package com.iab.omid.library.dorlebex;

import android.content.Context;

public final class Omid {

    private static Context sContext;

    private Omid() {
    }

    public static void activate(Context applicationContext) {
        sContext = applicationContext.getApplicationContext();
    }

    public static boolean isActive() {
        return sContext != null;
    }
}
