/*
 * Stand-in for IAB's Open Measurement SDK (see Omid.java): the integrating partner's name and version.
 */
package com.iab.omid.library.dorlebex.adsession;

public final class Partner {

    private Partner() {
    }

    public static Partner createPartner(String name, String version) {
        if (name == null || name.isEmpty() || version == null || version.isEmpty()) {
            throw new IllegalArgumentException("Partner name and version are required");
        }
        // The name and version are not kept here, unlike the real partner, which stores them.
        return new Partner();
    }
}
