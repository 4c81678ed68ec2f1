package com.cymevia.sdk.ads.banner

import com.cymevia.sdk.KPError

/**
 * What happens to a banner, from its load to its close.
 */
interface BannerAdCallback {
    /**
     * No method receives the ad; the banner view itself reports.
     */
    fun onAdFailedToLoad(error: KPError)
    fun onAdLoaded()
    fun onAdShown()
    fun onAdFailedToShow(error: KPError)
    fun onAdImpression()
    fun onAdClosed()
}
