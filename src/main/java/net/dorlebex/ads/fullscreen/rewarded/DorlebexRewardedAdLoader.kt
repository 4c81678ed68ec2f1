/*
 * Builds the one loader used for rewarded ads. The base loader creates ads through
 * getNewAdInstance. loadAd hands loadFullScreenAd a bridging callback, so callers get
 * DorlebexRewardedAd and DorlebexError values instead of the generic types.
 */
package net.dorlebex.ads.fullscreen.rewarded

import android.app.Activity
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAdLoader
import com.cymevia.sdk.ads.fullscreen.KPRewardedAdCallback
import net.dorlebex.sdk.DorlebexError

class DorlebexRewardedAdLoader private constructor(): KPFullScreenAdLoader() {

    /**
     * This factory override is the only place in the shown code where rewarded ad objects are
     * built.
     */
    override fun getNewAdInstance(
        activity: Activity,
        instanceId: String,
        rtbResponse: String
    ): KPFullScreenAd {
        // Every ad made here is a DorlebexRewardedAd, which keeps the casts in loadAd valid.
        return DorlebexRewardedAd(activity, instanceId, rtbResponse)
    }

    /**
     * Being internal, this is reachable only inside the module, for example from the
     * DorlebexRewardedAd companion. Default loads leave rtbResponse at its empty default.
     */
    internal fun loadAd(activity: Activity, instanceId: String, rtbResponse: String = "", callback: DorlebexRewardedAdCallback) {
        // Adapts generic full-screen callbacks to the Dorlebex rewarded callback, casting ads and
        // turning each KPError into a DorlebexError with the same code and message.
        super.loadFullScreenAd(activity, instanceId, rtbResponse, object: KPRewardedAdCallback<KPFullScreenAd> {
            override fun onAdLoaded(ad: KPFullScreenAd) {
                // If the base loader ever passed an ad not built by getNewAdInstance, this cast
                // and the ones below would throw ClassCastException.
                callback.onAdLoaded(ad as DorlebexRewardedAd)
            }

            override fun onAdFailedToLoad(error: KPError) {
                callback.onAdFailedToLoad(DorlebexError(errorCode = error.code, message = error.message))
            }

            override fun onAdShown(ad: KPFullScreenAd) {
                callback.onAdShown(ad as DorlebexRewardedAd)
            }

            override fun onAdFailedToShow(ad: KPFullScreenAd, error: KPError) {
                callback.onAdFailedToShow(ad as DorlebexRewardedAd, DorlebexError(errorCode = error.code, message = error.message))
            }

            override fun onAdClosed(ad: KPFullScreenAd) {
                callback.onAdClosed(ad as DorlebexRewardedAd)
            }

            override fun onRewardReceived(ad: KPFullScreenAd) {
                callback.onRewardReceived(ad as DorlebexRewardedAd)
            }

            override fun onAdImpression(ad: KPFullScreenAd) {
                callback.onAdImpression(ad as DorlebexRewardedAd)
            }
        })
    }

    companion object {
        /**
         * The synchronized lazy delegate builds exactly one loader on first access, even when
         * threads race. Together with the private constructor, this keeps every load on the same
         * loader.
         */
        val instance: DorlebexRewardedAdLoader by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { DorlebexRewardedAdLoader() }
    }
}
