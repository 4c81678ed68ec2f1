package com.cymevia.sdk.ads.fullscreen

import com.cymevia.sdk.ads.KPAdCallback

/**
 * A full-screen ad's callbacks, and the reward.
 */
interface KPRewardedAdCallback<T> : KPAdCallback<T> {
    fun onRewardReceived(ad: T)
}
