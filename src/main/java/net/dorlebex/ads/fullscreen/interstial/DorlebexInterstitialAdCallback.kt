package net.dorlebex.ads.fullscreen.interstial

import net.dorlebex.sdk.DorlebexError

/**
 * callback for results from different actions regards the interstitial ad
 */
interface DorlebexInterstitialAdCallback {
    /**
     * Called when the ad failed to load.
     * @param error - error contains the error code and related message
     */
    fun onAdFailedToLoad(error: DorlebexError)

    /**
     * Called when the ad failed to show.
     * @param error - error contains the error code and related message
     */
    fun onAdFailedToShow(ad: DorlebexInterstitialAd, error: DorlebexError)

    /**
     * Called when a new ad loaded and ready to use
     */
    fun onAdLoaded(ad: DorlebexInterstitialAd)

    /**
     * Called when the ad is shown and visible to the user.
     */
    fun onAdShown(ad: DorlebexInterstitialAd)

    /**
     * Called on an ad impression.
     */
    fun onAdImpression(ad: DorlebexInterstitialAd)

    /**
     * Called when the ad is closed.
     */
    fun onAdClosed(ad: DorlebexInterstitialAd)
}
