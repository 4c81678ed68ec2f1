package net.dorlebex.ads.banner

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.banner.BannerAdCallback
import com.cymevia.sdk.ads.banner.KPBannerView
import com.cymevia.sdk.rtb.KPBid
import com.cymevia.sdk.rtb.KPBidRequestCallback
import java.util.Locale
import net.dorlebex.rtb.DorlebexBid
import net.dorlebex.rtb.DorlebexBidCallback
import net.dorlebex.rtb.DorlebexBidLoader
import net.dorlebex.sdk.Dorlebex
import net.dorlebex.sdk.DorlebexError
import org.json.JSONException

class DorlebexBannerView : KPBannerView {

    constructor(context: Context?)
            : super(context) {
        // Every constructor sets apiManager from Dorlebex, so a banner built from any entry point
        // uses the shared SDK manager.
        apiManager = Dorlebex.apiManager
    }

    constructor(context: Context?, attrs: AttributeSet)
            : super(context, attrs) {
        apiManager = Dorlebex.apiManager
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyle: Int)
            : super(context, attrs, defStyle) {
        apiManager = Dorlebex.apiManager
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int)
            : super(context, attrs, defStyleAttr, defStyleRes) {
        apiManager = Dorlebex.apiManager
    }

    /**
     * set callback related with the actions happened by loading/showing banner ad
     * @param callback - [DorlebexBannerAdCallback]
     */
    fun setBannerCallback(callback: DorlebexBannerAdCallback) {
        // Wraps the caller's callback so KPError values are converted to DorlebexError with the same
        // code and message before being passed on.
        bannerAdCallback = object : BannerAdCallback {
            override fun onAdFailedToLoad(error: KPError) {
                callback.onAdFailedToLoad(DorlebexError(error.code, error.message))
            }

            override fun onAdLoaded() {
                callback.onAdLoaded()
            }

            override fun onAdShown() {
                callback.onAdShown()
            }

            override fun onAdFailedToShow(error: KPError) {
                callback.onAdFailedToShow(DorlebexError(error.code, error.message))
            }

            override fun onAdImpression() {
                callback.onAdImpression()
            }

            override fun onAdClosed() {
                callback.onAdClosed()
            }
        }
    }

    fun setBannerPosition(position: Position?) {
        // A null position falls back to CENTER rather than failing.
        val pos = position ?: Position.CENTER
        // Maps by ordinal, so this enum must keep the same constants in the same order as
        // KPBannerView.Position; reordering or inserting here silently selects a different
        // position.
        val parsedPos = KPBannerView.Position.values()[pos.ordinal]
        setBannerPosition(parsedPos)
    }

    /**
     * possible positions to show banner
     */
    enum class Position {
        CENTER,
        TOP_LEFT,
        TOP_CENTER,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT,
        BOTTOM_CENTER
    }

    companion object {
        private const val defaultInstanceId = "DorlebexBannerDefaultInstanceId"

        /**
         * request bid process to get bids for the banner ad
         * @param activity - current activity
         * @param callback - [DorlebexBidCallback]
         */
        @JvmStatic
        fun requestBid(activity: Activity, callback: DorlebexBidCallback) {
            // Banner bids are always requested under the shared default instance id, so all such
            // requests share one id.
            DorlebexBidLoader.instance.requestBid(activity, defaultInstanceId,
                AdType.Banner, object : KPBidRequestCallback {
                    override fun onBidResponse(bid: KPBid) {
                        // The cast assumes DorlebexBidLoader only ever delivers DorlebexBid instances;
                        // any other KPBid throws ClassCastException here.
                        callback.onBidResponse(bid as DorlebexBid)
                    }

                    override fun onError(error: KPError) {
                        callback.onError(DorlebexError(error.code, error.message))
                    }
                })
        }

        /**
         * get signal data for the banner ad type
         * @return - signal data
         * (be aware the function return null if SDK is not initialized yet)
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun getSignal(): String? {
            // Returns null instead of throwing when the SDK is not initialized; the error is only
            // logged.
            if (Dorlebex.isInitialized()) {
                // Locale.ROOT keeps the lowercased ad type name independent of the device locale,
                // e.g. the Turkish dotless i.
                val adTypeStr = AdType.Banner.name.lowercase(Locale.ROOT)
                return Dorlebex.apiManager.getSignalData(adTypeStr)
            } else {
                KPLogger.e("Failed to get Signal. Dorlebex SDK not initialized")
                return null
            }
        }
    }

}
