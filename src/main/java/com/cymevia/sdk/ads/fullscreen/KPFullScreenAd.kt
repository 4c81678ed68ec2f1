/*
 * Public full-screen ad that owns one FullScreenAdManager created in init and forwards load, show,
 * listener setup and state queries to it. It also keeps the instance id and records the creating
 * activity's hashCode as contextId. destroy drops the manager. After that, isClosed reports true,
 * the other state flags report false, the listener setters do nothing and show only logs an error.
 * isRewarded depends only on the ad type and still answers after destroy.
 */
package com.cymevia.sdk.ads.fullscreen

import android.app.Activity

import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.omid.OMService
import com.cymevia.sdk.server.APIManager

open class KPFullScreenAd internal constructor(
    activity: Activity,
    instanceId: String,
    rtbResponse: String,
    apiManager: APIManager,
    omidService: OMService,
    private val mAdType: AdType
) {

    private var fullScreenAdManager: FullScreenAdManager? = null
    val instanceId: String
    /**
     * Holds the hashCode of the activity passed to the constructor. The setter is private, so it
     * is set only in init.
     */
    internal var contextId: Int
        private set

    internal fun destroy() {
        fullScreenAdManager?.destroy()
        fullScreenAdManager = null
    }

    /**
     * Unlike the manager's own getter, this returns true once destroyed, so a destroyed ad counts
     * as closed rather than open.
     */
    internal val isClosed: Boolean
        get() = if (fullScreenAdManager != null) {
            fullScreenAdManager!!.isClosed
        } else true

    val isLoaded: Boolean get() = if (fullScreenAdManager != null) fullScreenAdManager!!.isLoaded else false

    internal val isLoading: Boolean get() = if (fullScreenAdManager != null) fullScreenAdManager!!.isLoading else false

    val isRewarded: Boolean get() = AdType.Rewarded == mAdType

    internal val isShowRequested: Boolean
        get() = if (fullScreenAdManager != null) {
            fullScreenAdManager!!.isShowRequested
        } else false

    internal val isShowing: Boolean
        get() = if (fullScreenAdManager != null) {
            fullScreenAdManager!!.isShowing
        } else false

    internal fun load() {
        fullScreenAdManager?.loadAd()
    }

    /**
     * Returns null both when the ad is destroyed and when the manager has no placement helper to
     * take the listener.
     */
    internal fun setInternalFullScreenEventListener(
        listener: FullScreenAdManager.IOnInterstitialEventListener?,
        replaceExisting: Boolean
    ): List<FullScreenAdManager.IOnInterstitialEventListener>? {
        return if (fullScreenAdManager != null) {
            fullScreenAdManager!!.setOnInterstitialEventListener(listener, replaceExisting)
        } else null
    }

    internal fun setRewardedEventListener(
        listener: FullScreenAdManager.IOnInterstitialRewardedEventListener?
    ) {
        if (fullScreenAdManager != null) {
            fullScreenAdManager!!.setOnInterstitialRewardedEventListener(listener)
        }
    }

    /**
     * After destroy, a show call logs an error instead of being dropped without notice.
     */
    fun show() {
        if (fullScreenAdManager != null) {
            fullScreenAdManager?.show()
        } else {
            KPLogger.e("Show called on a destroyed " + this.javaClass.simpleName)
        }
    }

    /**
     * Runs after fullScreenAdManager's null initializer, so the manager created here is kept.
     * contextId is assigned last from the same activity.
     */
    init {
        this.instanceId = instanceId
        fullScreenAdManager = FullScreenAdManager(
            activity,
            instanceId,
            rtbResponse,
            apiManager,
            omidService,
            mAdType
        )
        contextId = activity.hashCode()
    }
}
