/*
 * Gives callers static entry points for rewarded ads: read a bid signal, load an ad with or
 * without a prior bid, and request a bid. Every load goes through the shared
 * DorlebexRewardedAdLoader instance. Bid and error results are turned from KP types into Dorlebex
 * types that keep the same code and message.
 */
package net.dorlebex.ads.fullscreen.rewarded

import android.app.Activity
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd
import com.cymevia.sdk.rtb.KPBid
import com.cymevia.sdk.rtb.KPBidRequestCallback
import net.dorlebex.omid.DorlebexOMService
import net.dorlebex.rtb.DorlebexBid
import net.dorlebex.rtb.DorlebexBidCallback
import net.dorlebex.rtb.DorlebexBidLoader
import net.dorlebex.sdk.Dorlebex
import net.dorlebex.sdk.DorlebexError
import org.json.JSONException

/**
 * Rewarded full-screen ad bound to the Dorlebex API manager and OM service; instances are created by
 * DorlebexRewardedAdLoader, not by callers.
 */
class DorlebexRewardedAd(
    activity: Activity,
    instanceId: String,
    rtbResponse: String
) : KPFullScreenAd(activity, instanceId, rtbResponse,Dorlebex.apiManager, DorlebexOMService.instance, AdType.Rewarded)
{
    companion object {
        /**
         * Shared by the bidless load and by requestBid. A load from a bid uses the bid's own id
         * instead.
         */
        private const val defaultInstanceId = "DorlebexRewardedDefaultInstanceId"

        @JvmStatic
        val signal: String?
            @Throws(JSONException::class)
            get() = if (Dorlebex.isInitialized()) {
                Dorlebex.apiManager.getSignalData(AdType.Rewarded.name.lowercase())
            } else {
                KPLogger.e("Failed to get Signal. Dorlebex SDK not initialized")
                null
            }

        @JvmStatic
        fun load(activity: Activity, callback: DorlebexRewardedAdCallback) {
            // The RTB response is left at the loader's empty default, so the ad is loaded for the
            // default instance.
            DorlebexRewardedAdLoader.instance.loadAd(activity, defaultInstanceId, callback = callback)
        }

        @JvmStatic
        fun load(activity: Activity, bid: DorlebexBid, callback: DorlebexRewardedAdCallback) {
            // The bid is processed first. The loader runs only on success and uses the bid's id
            // and RTB response in place of the default instance id.
            bid.processLoadFromBid().onSuccess {
                DorlebexRewardedAdLoader.instance.loadAd(
                    activity,
                    bid.getId(),
                    bid.getRtbResponse(),
                    callback
                )
            }.onFailure {
                // Only SDK errors are reported to the callback
                if (it is KPError) {
                    callback.onAdFailedToLoad(DorlebexError(errorCode = it.code, message = it.message))
                }
            }
        }

        @JvmStatic
        fun requestBid(activity: Activity, callback: DorlebexBidCallback) {
            // Bids are requested for the default instance as the Rewarded type. The anonymous
            // callback adapts KP results to the Dorlebex callback.
            DorlebexBidLoader.instance.requestBid(activity, defaultInstanceId, AdType.Rewarded, object : KPBidRequestCallback {
                override fun onBidResponse(bid: KPBid) {
                    // The cast assumes the bid loader always returns DorlebexBid instances.
                    callback.onBidResponse(bid as DorlebexBid)
                }
                override fun onError(error: KPError) {
                    callback.onError(DorlebexError(errorCode = error.code, message = error.message))
                }
            })
        }
    }
}
