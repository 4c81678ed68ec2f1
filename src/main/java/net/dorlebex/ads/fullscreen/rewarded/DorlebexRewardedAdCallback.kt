/*
 * Receives the load, show, reward and impression events for one rewarded ad, with errors given as
 * DorlebexError.
 */
package net.dorlebex.ads.fullscreen.rewarded

import net.dorlebex.sdk.DorlebexError

interface DorlebexRewardedAdCallback {

    fun onAdLoaded(ad: DorlebexRewardedAd)

    fun onAdFailedToLoad(error: DorlebexError)

    fun onAdShown(ad: DorlebexRewardedAd)

    fun onAdFailedToShow(ad: DorlebexRewardedAd, error: DorlebexError)

    fun onAdClosed(ad: DorlebexRewardedAd)

    fun onRewardReceived(ad: DorlebexRewardedAd)

    fun onAdImpression(ad: DorlebexRewardedAd)
}
