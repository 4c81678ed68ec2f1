package net.dorlebex.ads.fullscreen.interstial

import android.app.Activity
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAd
import com.cymevia.sdk.rtb.KPBid
import com.cymevia.sdk.rtb.KPBidRequestCallback
import java.util.Locale
import net.dorlebex.omid.DorlebexOMService
import net.dorlebex.rtb.DorlebexBid
import net.dorlebex.rtb.DorlebexBidCallback
import net.dorlebex.rtb.DorlebexBidLoader
import net.dorlebex.sdk.Dorlebex
import net.dorlebex.sdk.DorlebexError
import org.json.JSONException

class DorlebexInterstitialAd constructor(
    /** @suppress */
    activity: Activity,
    /** @suppress */
    instanceId: String,
    /** @suppress */
    rtbResponse: String
) : KPFullScreenAd(activity,
    instanceId,
    rtbResponse,
    Dorlebex.apiManager,
    DorlebexOMService.instance,
    AdType.Interstitial) {

    companion object {
        private val defaultInstanceId = "DorlebexInterstitialDefaultInstanceId"

        /**
         * loads an interstitial ad
         */
        @JvmStatic
        fun load(activity: Activity, callback: DorlebexInterstitialAdCallback) {
            // No bid is given, so the loader's default empty RTB response is used with the shared
            // default instance id.
            DorlebexInterstitialAdLoader.instance.loadAd(activity, defaultInstanceId, callback = callback)
        }

        /**
         * loads an interstitial ad by a previously obtained bid
         */
        @JvmStatic
        fun load(activity: Activity, bid: DorlebexBid, callback: DorlebexInterstitialAdCallback) {
            // The bid is checked before loading; on success the ad is loaded under the bid's id
            // with its RTB response.
            val loadRes = bid.processLoadFromBid()
            if (loadRes.isSuccess) {
                DorlebexInterstitialAdLoader.instance.loadAd(activity, bid.getId(), bid.getRtbResponse(), callback)
            } else {
                // Only KPError failures reach the callback; any other exception type is dropped
                // and the caller gets no notification.
                val err = loadRes.exceptionOrNull() as? KPError
                if (err != null) {
                    callback.onAdFailedToLoad(DorlebexError(err.code, err.message))
                }
            }
        }

        /**
         * request bid process to get bids for the interstitial ad
         * @param activity - current activity
         * @param callback - [DorlebexBidCallback]
         */
        @JvmStatic
        fun requestBid(activity: Activity, callback: DorlebexBidCallback) {
            DorlebexBidLoader.instance.requestBid(
                activity, defaultInstanceId,
                AdType.Interstitial, object : KPBidRequestCallback {
                    override fun onBidResponse(bid: KPBid) {
                        // Assumes the bid loader returns DorlebexBid; any other KPBid type throws
                        // ClassCastException.
                        callback.onBidResponse(bid as DorlebexBid)
                    }

                    override fun onError(error: KPError) {
                        callback.onError(DorlebexError(error.code, error.message))
                    }
                })
        }

        /**
         * get signal data for the interstitial ad type
         * @return - signal data
         * (be aware the function return null if SDK is not initialized yet)
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun getSignal(): String? {
            if (Dorlebex.isInitialized()) {
                // Locale.ROOT keeps the key stable regardless of device locale.
                val adTypeStr = AdType.Interstitial.name.lowercase(Locale.ROOT)
                return Dorlebex.apiManager.getSignalData(adTypeStr)
            } else {
                KPLogger.e("Failed to get Signal. Dorlebex SDK not initialized")
                return null
            }
        }
    }
}
