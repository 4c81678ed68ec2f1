/*
 * Runs one real-time bid for an ad type through an HTML web view wrapper. load() moves from
 * NOT_INITIALIZED to INITIALIZING, loads the bidder page and arms a 10-second timeout. The view's
 * ready callback moves the state to INITIALIZED and requests the bid at once, and a decoded
 * response moves it to BID_LOADED and reaches the listener. The caller then reports the outcome
 * with confirmWin or confirmLoss, which forwards it to the page. Errors go to the listener, cancel
 * the timer, schedule the wrapper's destruction and leave the manager CLOSED; since load()
 * proceeds only from NOT_INITIALIZED, each instance serves a single bid.
 */
package com.cymevia.sdk.rtb

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import com.cymevia.sdk.ads.internal.html_view.IOnHtmlWebViewInterface
import com.cymevia.sdk.server.APIManager
import java.util.Timer
import java.util.TimerTask

class KPBidManager(
		internal val adType: AdType,
		context: Context,
		apiManager: APIManager,
		private var callback: BidManagerListener
) {


    /**
     * clearBidSession is called after a confirmed win or loss and on every path that closes the
     * manager, so after onError the listener also gets clearBidSession.
     */
    interface BidManagerListener {
        fun clearBidSession()
        fun onError(error: KPError)
        fun onBidResponse(response: KPBidResponse)
    }

    private val TAG: String = KPBidManager::class.java.simpleName

    private var timeOutTimer: Timer? = null

    /**
     * Hash of the context passed in, not of the application context the wrapper is built with.
     */
    internal var contextId: Int

    /**
     * Indicate bid manager status
     */
    enum class BidState {
        NOT_INITIALIZED,
        INITIALIZING,
        INITIALIZED,
        REQUESTING_BID,
        BID_LOADED,
        WON,
        LOST,
        CLOSED;


        /**
         * Phrases used both in logs and as KPError messages when a call arrives in the wrong
         * state, e.g. load() on a won bid reports "is won".
         */
        fun errorMessage(): String {
            return when (this) {
                NOT_INITIALIZED -> "is not initialized"
                INITIALIZING -> "is initializing"
                INITIALIZED -> "is initialized"
                REQUESTING_BID -> "is requesting bid"
                BID_LOADED -> "bid loaded"
                WON -> "is won"
                LOST -> "is lost"
                CLOSED -> "is closed"
            }
        }
    }

    
    /**
     * Changed only on the main thread by the wrapper callbacks, the timeout post and the public
     * calls; the is* properties read it.
     */
    private var bidState = BidState.NOT_INITIALIZED

    private var webViewWrapper: HtmlViewWrapper

    init {
        contextId = context.hashCode()
        webViewWrapper = HtmlViewWrapper(context.applicationContext, apiManager, false).apply {
            setHtmlWebViewListener(object : IOnHtmlWebViewInterface() {
                override fun onViewReady() {
                    KPLogger.d(TAG, "initialized")
                    bidState = BidState.INITIALIZED
                    onWebViewInitialized()
                }

                override fun onBidRequestError(error: KPError) {
                    onError(error)
                }

                // A response that fails to decode closes the manager before reporting LOAD_ERROR,
                // so no bid reaches the listener.
                override fun onBidResponse(bidResponseStr: String) {
                    KPBidResponse.decode(bidResponseStr)?.let {
                        bidState = BidState.BID_LOADED
                        callback.onBidResponse(it)
                    } ?: run {
                        bidState = BidState.CLOSED
                        onError(KPError(KPError.LOAD_ERROR, "Failed to decode bid response"))
                    }
                }

                override fun onErrorReceived(message: String) {
                    onError(KPError(KPError.LOAD_ERROR, message))
                }

                // Only a lost bid is closed here; a won bid keeps WON, so isWon stays true after
                // the page ends the session.
                override fun onFinishBidSession() {
                    clearWebSession()
                    if (bidState == BidState.LOST) {
                        bidState = BidState.CLOSED
                    }
                }
            })
        }

    }

    private fun clearBidSessionAndClose() {
        callback.clearBidSession()
        close()
    }

    private fun clearWebSession() {

        timeOutTimer?.cancel()

        // The wrapper is destroyed later on the main looper, not inside the web view callback
        // that can reach this method.
        Handler(Looper.getMainLooper()).post {
            webViewWrapper.destroy()
        }

    }

    /**
     * Reached from onViewReady just after it sets INITIALIZED; the load timeout is stopped first,
     * and no new timer is armed for the bid request itself.
     */
    private fun onWebViewInitialized() {
        KPLogger.d(TAG, "request bid")
        stopTimeOut()
        if (bidState == BidState.INITIALIZED) {
            bidState = BidState.REQUESTING_BID
            webViewWrapper.requestBid(adType)
        } else {
            onError(KPError(KPError.INSTANCE_ALREADY_LOADING, bidState.errorMessage()))
        }
    }

    /**
     * Order matters: the listener hears the error first, then the web session is torn down and the
     * listener's bid session cleared, ending in CLOSED.
     */
    fun onError(error: KPError) {
        callback.onError(error)
        clearWebSession()
        clearBidSessionAndClose()
    }

    private fun stopTimeOut() {
        timeOutTimer?.cancel()
        timeOutTimer = null
    }

    /**
     * Starts a one-shot timer that reports a "TimeOut" error unless the state has reached `to`
     * after `timeoutSeconds` (default 10, so 10000 ms). The `state` argument is not read. Any
     * earlier timer is cancelled first, so only one timeout is pending at a time.
     */
    private fun transitionBidState(state: BidState, to: BidState, timeoutSeconds: Long = 10) {
        stopTimeOut()
        timeOutTimer = Timer().also {
            it.schedule(object : TimerTask() {
                override fun run() {
                    // The check runs on the main thread, like the web view callbacks, and only
                    // while this timer has not been stopped there.
                    Handler(Looper.getMainLooper()).post {
                        if (timeOutTimer === it && bidState != to) {
                            onError(KPError(KPError.LOAD_ERROR, "TimeOut"))
                        }
                    }
                }
            }, timeoutSeconds * 1000)
        }
    }

    fun close() {
        bidState = BidState.CLOSED
    }

    /**
     * From BID_LOADED the loss is forwarded to the page and the state becomes LOST;
     * onFinishBidSession later turns it into CLOSED. A loss on a won bid only logs, clears the
     * session and closes without telling the page; other states just log.
     */
    fun confirmLoss(price: Double, reason: Int) {
        val message: String = when (bidState) {
            BidState.BID_LOADED -> {
                bidState = BidState.LOST
                webViewWrapper.confirmLoss(bidPrice = price, lossReason = reason)
                callback.clearBidSession()
                "Confirm loss"
            }
            BidState.WON -> {
                KPLogger.e(TAG, "Confirm loss on a won Bid")
                clearBidSessionAndClose()
                return
            }
            else -> {
                bidState.errorMessage()
            }
        }

        KPLogger.d(TAG, message)
    }

    /**
     * Only a loaded bid can be won; in every other state the call only logs the state message and
     * changes nothing.
     */
    fun confirmWin(price: Double) {
        KPLogger.d(TAG, "confirmWin $price bidState $bidState")
        val message: String
        if (bidState == BidState.BID_LOADED) {
            bidState = BidState.WON
            webViewWrapper.confirmWin(price)
            callback.clearBidSession()
            message = "Confirm win"
        } else {
            message = bidState.errorMessage()
        }

        KPLogger.d(TAG, message)
    }

    val isClosed
        get() = bidState == BidState.CLOSED

    val isWon
        get() = bidState == BidState.WON

    /**
     * True for every state past NOT_INITIALIZED, including CLOSED.
     */
    val isInitialized
        get() = bidState != BidState.NOT_INITIALIZED

    val isLoaded
        get() = bidState == BidState.BID_LOADED

    val isLost
        get() = bidState == BidState.LOST

    /**
     * Initialize and start loading bidding request
     */
    fun load() {
        KPLogger.d(TAG, "Start biding for $adType")
        // Any state except NOT_INITIALIZED reports GENERAL_ERROR without closing or changing
        // state.
        when (bidState) {
            BidState.INITIALIZING,
            BidState.INITIALIZED,
            BidState.REQUESTING_BID,
            BidState.BID_LOADED,
            BidState.WON,
            BidState.LOST,
            BidState.CLOSED -> {
                KPLogger.d(TAG, bidState.errorMessage())
                callback.onError(KPError(KPError.GENERAL_ERROR, bidState.errorMessage()))
            }
            BidState.NOT_INITIALIZED -> {
                if (webViewWrapper.webViewInitialized) {
                    bidState = BidState.INITIALIZING
                    // The timer must fire with the state still short of INITIALIZED to report a
                    // timeout; onViewReady stops it first.
                    transitionBidState(BidState.INITIALIZING, BidState.INITIALIZED)

                    // Without app properties there is no page to load, and the timeout reports it.
                    val htmlResource = ServerConfigStorage.getInstance().loadAppProperties()?.getRtbBidderHtmlLink()

                    webViewWrapper.loadHtml(htmlResource)
                } else {
                    callback.onError(KPError(KPError.Type.loadFailedWebViewInit))
                    clearBidSessionAndClose()
                }
            }
        }
    }

}
