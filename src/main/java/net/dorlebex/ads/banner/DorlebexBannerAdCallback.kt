package net.dorlebex.ads.banner

import net.dorlebex.sdk.DorlebexError

/**
 * What happens to a banner, from its load to its close.
 */
interface DorlebexBannerAdCallback {
    /**
     * None of the six callbacks has a default, so a listener implements all of them.
     */
    fun onAdFailedToLoad(error: DorlebexError)
    fun onAdLoaded()
    fun onAdShown()
    fun onAdFailedToShow(error: DorlebexError)
    fun onAdImpression()
    fun onAdClosed()
}
