package com.cymevia.sdk.ads

import com.cymevia.sdk.KPError

/**
 * What happens to one ad, from its load to its close.
 */
interface KPAdCallback<T> {
    /**
     * No ad is passed here, since none was loaded.
     */
    fun onAdFailedToLoad(error: KPError)
    fun onAdLoaded(ad: T)
    fun onAdShown(ad: T)
    fun onAdFailedToShow(ad: T, error: KPError)
    fun onAdImpression(ad: T)
    fun onAdClosed(ad: T)
}
