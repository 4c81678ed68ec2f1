package com.cymevia.sdk.ads.internal.html_view

import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.KPError

/**
 * What an ad page reports through the bridge of its HtmlViewWrapper, on the main thread. A
 * listener overrides the callbacks it needs; the others only log.
 */
open class IOnHtmlWebViewInterface {
    /**
     * One tag for every default line, so all bridge events can be filtered together in the log.
     */
    private val TAG = "HtmlWebView"

    open fun onViewReady() = KPLogger.d(TAG, "onViewReady")
    /**
     * disableBack is only passed to overrides; the default logs the event without it.
     */
    open fun onAdLoaded(disableBack: Boolean) = KPLogger.d(TAG, "onAdLoaded")
    open fun onAdFailedToLoad(error: KPError) = KPLogger.d(TAG, "onAdFailedToLoad $error")
    open fun onAdFailedToStart(statusCode: Int, message: String) = KPLogger.d(TAG, "onAdFailedToStart $statusCode $message")
    open fun onAdStarted() = KPLogger.d(TAG, "onAdStarted")
    open fun onAdImpression() = KPLogger.d(TAG, "onAdImpression")
    open fun onRewarded() = KPLogger.d(TAG, "onRewarded")
    open fun onClose() = KPLogger.d(TAG, "onClose")
    open fun onErrorReceived(message: String) = KPLogger.d(TAG, "onErrorReceived $message")
    open fun onHtmlFinishedLoading() = KPLogger.d(TAG, "onHtmlFinishedLoading")
    /**
     * By default only the event name is logged, never the bid response string.
     */
    open fun onBidResponse(bidResponseStr: String) = KPLogger.d(TAG, "onBidResponse")
    open fun onBidRequestError(error: KPError) = KPLogger.d(TAG, "onBidRequestError $error")
    open fun onFinishBidSession() = KPLogger.d(TAG, "onFinishBidSession")
}
