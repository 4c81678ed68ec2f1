/*
 * Keeps one KPBid per instanceId and creates bids on the main thread. requestBid either reuses a
 * live, unexpired bid for that id or builds a new KPBidManager. The new manager gets a
 * BidRequestDelegateWrapper as its listener, and the bid is then stored and loaded. The wrapper
 * looks the bid up by instanceId whenever the manager calls back, so results for ids that were
 * cleared or reset in the meantime are only logged. Subclasses decide which concrete KPBid wraps
 * each manager.
 */
package com.cymevia.sdk.rtb

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.server.APIManager
import java.util.concurrent.ConcurrentHashMap

abstract class KPBidLoader protected constructor(private val apiManager : APIManager) {

    /**
     * Shared between the main-thread request logic and the wrapper callbacks; resetSession
     * replaces the whole map instead of clearing it.
     */
    var bidInstances = ConcurrentHashMap<String, KPBid>()
    val TAG = KPBidLoader::class.java.simpleName

    fun clearBidSession(instanceId: String) {
        bidInstances.remove(instanceId)
        KPLogger.d(TAG, "Removed bid with instanceId: $instanceId")
    }

    /**
     * Clears the bids requested from the context with this hash.
     */
    fun clearBidSessions(contextId: Int) {
        // filterValues builds a separate map, so removing entries while iterating its keys does
        // not disturb the iteration.
        bidInstances.filterValues { it.contextId == contextId }.keys.forEach { clearBidSession(it) }
    }

    fun requestBid(context: Context, instanceId: String, adType: AdType, delegate: KPBidRequestCallback) {
        // Running the lookup and the insert on the main looper keeps the check for an existing
        // instance and the insert in one step, for callers on any thread.
        Handler(Looper.getMainLooper()).post {
            // Check current active instance with the same instanceId
            val thisBidInstance = bidInstances[instanceId]
            // An instance that is closed or expired counts as absent and is replaced by a new one
            // under the same id.
            if (thisBidInstance != null && thisBidInstance.isClosed.not() && thisBidInstance.isExpired().not()) {
                // A loaded live bid is handed back at once; an unloaded one is still waiting for
                // its response, so the request is refused.
                if (thisBidInstance.isLoaded) {
                    delegate.onBidResponse(thisBidInstance)
                    return@post
                } else {
                    delegate.onError(KPError(KPError.INSTANCE_ALREADY_LOADING, "Instance $instanceId bid already requested"))
                    return@post
                }
            }

            // Create a new bid instance
            val bidManager = KPBidManager(
                adType = adType,
                context = context,
                apiManager = apiManager,
                callback = BidRequestDelegateWrapper(this, instanceId, delegate))
            val newBidInstance = getNewBidInstance(bidManager)
            // The bid is stored before loading starts, because the wrapper finds it by instanceId
            // when the response or error arrives.
            bidInstances[instanceId] = newBidInstance
            newBidInstance.requestBid()
        }
    }

    fun resetSession() {
        // Bids still loading in the old map will find no entry on callback, so their results are
        // dropped.
        bidInstances = ConcurrentHashMap()
    }

    protected abstract fun getNewBidInstance(bidManager: KPBidManager): KPBid


    class BidRequestDelegateWrapper(
        private val bidLoader: KPBidLoader,
        private val instanceId: String,
        private val callback: KPBidRequestCallback
    ) : KPBidManager.BidManagerListener {

        override fun onBidResponse(bidResponse: KPBidResponse) {
            // If the id was cleared before the response arrived, the callback is skipped and only
            // a log line is written.
            val bid = bidLoader.bidInstances[instanceId]
            if (bid != null) {
                bid.setBidResponse(bidResponse)
                callback.onBidResponse(bid)
            } else {
                KPLogger.d("KPBidLoader", "onBidResponse No bid found for instanceId: $instanceId")
            }
        }

        override fun onError(error: KPError) {
            val bid = bidLoader.bidInstances[instanceId]
            if (bid != null) {
                // The bid stays registered after an error; it is removed only when the manager
                // calls clearBidSession.
                callback.onError(error)
            } else {
                KPLogger.d("KPBidLoader", "onError No bid found for instanceId: $instanceId")
            }
        }

        override fun clearBidSession() {
            KPLogger.d("KPBidLoader", "clearBidSession")
            // Removes only this wrapper's instanceId, and does nothing if the id is already gone.
            bidLoader.clearBidSession(instanceId)
        }

    }
}
