/*
 * Stand-in for IAB's Open Measurement SDK (see Omid.java): who reports an event.
 */
package com.iab.omid.library.dorlebex.adsession;

public enum Owner {
    NATIVE, JAVASCRIPT, NONE
}
