package net.dorlebex.rtb

import com.cymevia.sdk.rtb.KPBid
import com.cymevia.sdk.rtb.KPBidManager

/**
 * A Dorlebex bid: one requested through DorlebexBidLoader, or one made from a bid response the
 * app's server received (server-to-server), which loads without a win being confirmed.
 */
class DorlebexBid : KPBid {
    /**
     * internal: apps can only make a bid of this kind from a bid response string.
     */
    internal constructor(bidManager: KPBidManager) : super(bidManager)

    constructor(bidResponseStr: String) : super(bidResponseStr)
}
