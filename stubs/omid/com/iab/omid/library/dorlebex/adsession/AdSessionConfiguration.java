/*
 * Stand-in for IAB's Open Measurement SDK (see Omid.java): who owns impressions and media events.
 */
package com.iab.omid.library.dorlebex.adsession;

public final class AdSessionConfiguration {

    private AdSessionConfiguration() {
    }

    public static AdSessionConfiguration createAdSessionConfiguration(Owner impressionOwner, Owner mediaEventsOwner, boolean isolateVerificationScripts) {
        if (impressionOwner == null || impressionOwner == Owner.NONE) {
            throw new IllegalArgumentException("Impression owner is required");
        }
        // The media events owner and the isolation flag are dropped here, unlike the real class,
        // which keeps them.
        return new AdSessionConfiguration();
    }
}
