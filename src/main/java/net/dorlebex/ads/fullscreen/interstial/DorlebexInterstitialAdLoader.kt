package net.dorlebex.ads.fullscreen.interstial

import android.app.Activity
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.KPAdCallback
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAdLoader
import net.dorlebex.sdk.DorlebexError

class DorlebexInterstitialAdLoader private constructor() : KPFullScreenAdLoader() {
    companion object {
        /**
         * A single loader is created lazily on first access and shared by all interstitial loads.
         */
        val instance: DorlebexInterstitialAdLoader by lazy {
            DorlebexInterstitialAdLoader()
        }
    }

    /**
     * The base loader calls this to build each ad, so every ad it delivers is a
     * DorlebexInterstitialAd; the casts in loadAd rely on that.
     */
    override fun getNewAdInstance(
        activity: Activity,
        instanceId: String,
        rtbResponse: String
    ): KPFullScreenAd {
        return DorlebexInterstitialAd(
            activity,
            instanceId,
            rtbResponse
        )
    }

    internal fun loadAd(
        activity: Activity,
        instanceId: String,
        rtbResponse: String = "",
        callback: DorlebexInterstitialAdCallback
    ) {
        // Adapts the generic full-screen callback to the interstitial callback, converting KPError
        // to DorlebexError with the same code and message.
        super.loadFullScreenAd(activity, instanceId, rtbResponse, object : KPAdCallback<KPFullScreenAd> {
            override fun onAdFailedToLoad(error: KPError) {
                callback.onAdFailedToLoad(DorlebexError(error.code, error.message))
            }

            override fun onAdLoaded(ad: KPFullScreenAd) {
                callback.onAdLoaded(ad as DorlebexInterstitialAd)
            }

            override fun onAdShown(ad: KPFullScreenAd) {
                callback.onAdShown(ad as DorlebexInterstitialAd)
            }

            override fun onAdFailedToShow(ad: KPFullScreenAd, error: KPError) {
                callback.onAdFailedToShow(ad as DorlebexInterstitialAd, DorlebexError(error.code, error.message))
            }

            override fun onAdImpression(ad: KPFullScreenAd) {
                callback.onAdImpression(ad as DorlebexInterstitialAd)
            }

            override fun onAdClosed(ad: KPFullScreenAd) {
                callback.onAdClosed(ad as DorlebexInterstitialAd)
            }

        })
    }
}
