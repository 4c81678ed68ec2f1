package net.dorlebex.rtb

import net.dorlebex.sdk.DorlebexError

/**
 * The answer to a bid request.
 */
interface DorlebexBidCallback {
    /**
     * Typed to this SDK's bid and error rather than the KP ones.
     */
    fun onBidResponse(bid: DorlebexBid)
    fun onError(error: DorlebexError)
}
