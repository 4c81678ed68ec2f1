/*
 * Wraps one IntrstWrapper built in init and forwards load, show, listener registration and state
 * queries to it. The init block creates the wrapper, gives it the ad type and clears its
 * local-request flag, so every later call works on that single instance until destroy drops it.
 * After destroy, all five state flags read false, load and show do nothing, and the event-listener
 * setter returns null. loadAd and show are synchronized on the manager instance.
 */
package com.cymevia.sdk.ads.fullscreen

import android.app.Activity

import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.fullscreen.internal.IntrstWrapper
import com.cymevia.sdk.omid.OMService
import com.cymevia.sdk.server.APIManager

internal class FullScreenAdManager(
    activity: Activity,
    instanceId: String,
    rtbResponse: String,
    apiManager: APIManager,
    omidService: OMService,
    adType: AdType
) {

    private var mInterstitialView: IntrstWrapper? = null

    /**
     * Releases the wrapper and clears the reference, so every later forwarding call sees null and
     * becomes a no-op.
     */
    fun destroy() {
        mInterstitialView?.destroy()
        mInterstitialView = null
    }

    /**
     * Like the four flags below, this reads false once the wrapper is gone, so a destroyed manager
     * reports not loaded, not showing and also not closed.
     */
    val isClosed: Boolean
        get() = if (mInterstitialView != null) mInterstitialView!!.isInterstitialClosed else false

    val isLoaded: Boolean
        get() = if (mInterstitialView != null) mInterstitialView!!.isInterstitialLoaded else false

    val isLoading: Boolean
        get() = if (mInterstitialView != null) mInterstitialView!!.isInterstitialLoading else false

    val isShowRequested: Boolean
        get() = if (mInterstitialView != null) mInterstitialView!!.isInterstitialShowRequested else false

    val isShowing: Boolean
        get() = if (mInterstitialView != null) mInterstitialView!!.isInterstitialShowing else false

    @Synchronized
    fun loadAd() {
        // Clears the local-request flag again before each load, then loads using the ad type the
        // wrapper was given in init.
        mInterstitialView?.setIsLocalRequest(false)
        mInterstitialView?.load(mInterstitialView?.adType)
    }

    /**
     * Passes replaceExisting through unchanged and returns the placement helper's result, or null
     * when the wrapper or its helper is null.
     */
    fun setOnInterstitialEventListener(
        listener: IOnInterstitialEventListener?, replaceExisting: Boolean
    ): List<IOnInterstitialEventListener>? =
        mInterstitialView?.placementHelper?.setExternalInterstitialListener(
            listener, replaceExisting
        )

    fun setOnInterstitialRewardedEventListener(
        listener: IOnInterstitialRewardedEventListener?
    ) {
        mInterstitialView?.placementHelper?.setExternalRewardedListener(listener)
    }

    @Synchronized
    fun show() {
        mInterstitialView?.show()
    }

    interface IOnInterstitialEventListener {
        fun onAdLoaded()
        fun onErrorReceived(error: KPError)
        fun onFailedToLoad(error: KPError)
        fun onAdShown()
        fun onAdFailedToShow(error: KPError)
        fun onAdImpression()
        fun onClosed()
    }

    interface IOnInterstitialRewardedEventListener {
        fun onRewardReceived()
    }

    companion object {
        @JvmField
        var TAG: String = FullScreenAdManager::class.java.simpleName
    }

    /**
     * Runs after mInterstitialView's null initializer because it appears later in the class body,
     * so the wrapper assigned here is kept.
     */
    init {
        mInterstitialView =
            IntrstWrapper(activity, instanceId, rtbResponse, apiManager, omidService)
        mInterstitialView!!.setAdType(adType)
        mInterstitialView!!.setIsLocalRequest(false)
    }
}
