package net.dorlebex.rtb

import com.cymevia.sdk.rtb.KPBid
import com.cymevia.sdk.rtb.KPBidLoader
import com.cymevia.sdk.rtb.KPBidManager
import com.cymevia.sdk.server.APIManager

/**
 * Requests Dorlebex bids, over the API manager of the SDK's current start.
 */
class DorlebexBidLoader private constructor(apiManager: APIManager) : KPBidLoader(apiManager) {

    /**
     * Every bid the base loader makes is a DorlebexBid, so callbacks can hand it on with this
     * SDK's type.
     */
    override fun getNewBidInstance(bidManager: KPBidManager): KPBid = DorlebexBid(bidManager)

    companion object {
        /** Made by each new start of the SDK (Dorlebex.initialize). */
        lateinit var instance: DorlebexBidLoader
            // Reading instance before the first create throws
            // UninitializedPropertyAccessException.
            private set

        internal fun create(apiManager: APIManager) {
            // Each create replaces the loader, so bids are requested over the newest API manager.
            instance = DorlebexBidLoader(apiManager)
        }
    }
}
