package com.cymevia.sdk.ads.internal.uniqueplacement;

/**
 * Told when the full-screen ad of a placement has closed.
 */
public interface UniqueInterstitialListener {
    /**
     * Carries no placement and no result, only the fact that the ad closed.
     */
    void onInterstitialClose();
}
