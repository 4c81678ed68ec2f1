package com.cymevia.sdk.ads.fullscreen

import android.app.Activity
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.KPAdCallback
import java.util.concurrent.ConcurrentHashMap

/**
 * Loads full-screen ads and keeps them by instance id, one ad an id.
 */
abstract class KPFullScreenAdLoader {

    private val TAG = KPFullScreenAdLoader::class.java.simpleName
    /**
     * Iterating a ConcurrentHashMap never throws ConcurrentModificationException, so releaseAds
     * can remove entries while it loops.
     */
    private val adInstances = ConcurrentHashMap<String, KPFullScreenAd>()

    protected abstract fun getNewAdInstance(activity: Activity, instanceId: String, rtbResponse: String): KPFullScreenAd

    /**
     * A load under an id whose ad is still loading is refused. Otherwise a new ad takes the id,
     * and the one it held is destroyed unless it is on screen. The ad's events reach the callback,
     * and a rewarded callback also hears the reward.
     */
    fun loadFullScreenAd(activity: Activity, instanceId: String, rtbResponse: String, callback: KPAdCallback<KPFullScreenAd>) {
        val previous = adInstances[instanceId]
        // A loading ad keeps its id untouched, and only this callback hears the refusal.
        if (previous != null && previous.isLoading) {
            callback.onAdFailedToLoad(KPError(KPError.Type.instanceAlreadyLoading))
            return
        }
        // An ad on screen is not destroyed here. It loses its map entry, so releaseAds no longer
        // finds it.
        if (previous != null && !previous.isShowing) {
            previous.destroy()
        }
        val ad = getNewAdInstance(activity, instanceId, rtbResponse)
        adInstances[instanceId] = ad
        ad.setInternalFullScreenEventListener(object : FullScreenAdManager.IOnInterstitialEventListener {
            override fun onAdLoaded() = callback.onAdLoaded(ad)
            override fun onErrorReceived(error: KPError) = KPLogger.e(TAG, "Ad $instanceId error: $error")
            override fun onFailedToLoad(error: KPError) = callback.onAdFailedToLoad(error)
            override fun onAdShown() = callback.onAdShown(ad)
            override fun onAdFailedToShow(error: KPError) = callback.onAdFailedToShow(ad, error)
            override fun onAdImpression() = callback.onAdImpression(ad)
            override fun onClosed() = callback.onAdClosed(ad)
        }, true)
        // The type argument follows from callback's declared type, so only the interface is tested
        // at runtime.
        if (callback is KPRewardedAdCallback<KPFullScreenAd>) {
            ad.setRewardedEventListener(object : FullScreenAdManager.IOnInterstitialRewardedEventListener {
                override fun onRewardReceived() = callback.onRewardReceived(ad)
            })
        }
        // The listeners are set before load so no early event is missed.
        ad.load()
    }

    /**
     * Destroys and drops the ads created by the activity with this hash.
     */
    fun releaseAds(contextId: Int) {
        for ((instanceId, ad) in adInstances) {
            if (ad.contextId == contextId) {
                ad.destroy()
                // remove(key, value) drops the entry only while it still holds this ad. An ad
                // loaded under the same id in the meantime is kept.
                adInstances.remove(instanceId, ad)
                KPLogger.d(TAG, "Released ad with instanceId: $instanceId")
            }
        }
    }
}
