/*
 * Holds one real-time bid in one of two modes: a bid run through a KPBidManager, or a
 * server-to-server bid decoded from a response string. In the manager mode, requestBid starts the
 * manager's load, and setBidResponse later stores the response and fixes an absolute expiry time.
 * After that, confirmWin or confirmLoss reports the outcome through the manager.
 * processLoadFromBid is the final gate: it releases the raw RTB response only for a won, unexpired
 * bid or for a server-to-server bid, and it closes the manager when it does so.
 */
package com.cymevia.sdk.rtb

import com.cymevia.sdk.KPError
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

open class KPBid {

    private var bidManager: KPBidManager? = null
    private var bidResponse: KPBidResponse? = null
    private var expirationTimestamp: Double? = null
    /**
     * True only for instances built from a response string; those have no manager, so the
     * manager-backed flags below all fall back to false or 0.
     */
    internal val isS2SBidMode: Boolean get() = s2sBidMode
    private var s2sBidMode: Boolean = false

    internal val contextId : Int get() = bidManager?.contextId ?: 0
    internal val isLoaded: Boolean get() = bidManager?.isLoaded ?: false
    internal val isClosed: Boolean get() = bidManager?.isClosed ?: false
    /**
     * A win counts only while the bid is unexpired: if the manager reports a win but the expiry
     * time has passed, this returns false.
     */
    internal val isWon: Boolean get() = bidManager?.isWon?.and(isExpired().not()) ?: false
    internal val isLost: Boolean get() = bidManager?.isLost ?: false

    constructor()

    protected constructor(bidManager: KPBidManager) {
        this.bidManager = bidManager
    }

    /**
     * No expiry is set in this mode, so isExpired stays false and processLoadFromBid always allows
     * the load.
     */
    constructor(bidResponseStr: String){
        bidResponse = KPBidResponse.decode(bidResponseStr)
        s2sBidMode = true
    }

    fun getAdType(): String {
        return bidManager?.adType?.name ?: ""
    }

    fun getId(): String {
        return bidResponse?.bidid ?: ""
    }

    fun getPrice(): Double {
        return bidResponse?.getPrice() ?: 0.0
    }

    fun getCurrency(): String {
        return bidResponse?.cur ?: ""
    }

    fun getRtbResponse(): String {
        return bidResponse?.jsonStr ?: ""
    }

    fun isExpired(): Boolean {
        return expirationTimestamp?.let {
            // Times are in seconds as doubles, so the current millisecond clock is divided by 1000
            // before it is compared.
            System.currentTimeMillis().toDouble() / 1000 >= it
        } ?: false
    }

    internal fun requestBid() {
        bidManager?.load()
    }

    internal fun close() {
        bidManager?.close()
    }

    internal fun setBidResponse(bidResponse: KPBidResponse) {
        this.bidResponse = bidResponse
        val timestampStart = System.currentTimeMillis().toDouble() / 1000
        // The expiry time is absolute: a bid stored at 1000.0 s with getExp() of 30 expires at
        // 1030.0 s.
        expirationTimestamp = timestampStart + bidResponse.getExp()
    }

    fun confirmWin(price: Double) {
        bidManager?.confirmWin(price)
    }

    fun confirmLoss(price: Double, reason: Int) {
        bidManager?.confirmLoss(price, reason)
    }

    fun processLoadFromBid(): Result<String> {
        // A manager-backed bid must be both won and unexpired; a server-to-server bid passes
        // without those checks.
        val bidLoadAllow = isWon || isS2SBidMode

        return if (bidLoadAllow.not()) {
            // The branches are checked in order, so an expired bid reports BID_EXPIRED even if it
            // is also loaded or closed.
            val (code, message) = when {
                isExpired() -> {
                    KPError.BID_EXPIRED to "Bid expired"
                }
                isLoaded -> {
                    KPError.BID_WIN_NOT_CONFIRMED to "Bid win not confirmed"
                }
                isClosed -> {
                    KPError.BID_CLOSED to "Bid session closed. Ad was either loaded already or bid was lost."
                }
                else -> {
                    KPError.LOAD_ERROR to "Bid load error"
                }
            }
            Result.failure(KPError(code, message))
        } else {
            // The session is closed before the response is returned; closing does nothing when
            // there is no manager.
            close()
            Result.success(getRtbResponse())
        }
    }

    internal fun expirationDate(): Date? {
        return expirationTimestamp?.let {
            // Turns seconds back into milliseconds; any fraction of a millisecond is truncated.
            Date((it * 1000).toLong())
        }
    }

    internal fun expirationDateStr(): String {
        // Returns the placeholder when no response has been stored yet, and always for
        // server-to-server bids.
        val date = expirationDate() ?: return "---"
        val sdf = SimpleDateFormat(
            "MMM dd, yyyy, hh:mm:ss a",
            Locale.getDefault()
        )
        sdf.timeZone = TimeZone.getDefault()
        return sdf.format(date)
    }

    override fun toString(): String {
        return """
id: ${getId()},
price: ${getPrice()},
currency: ${getCurrency()},
expiration: ${expirationDateStr()}"""
    }

    /**
     * Pairs each loss reason with its numeric code; the code is the value to pass to confirmLoss.
     */
    enum class LostReason(val code: Int, val description: String) {
        IMPRESSION_OPPORTUNITY_EXPIRED(2, "Impression Opportunity Expired"),
        MISSING_BID_PRICE(9, "Missing Bid Price"),
        MISSING_MINIMUM_CREATIVE_APPROVAL_DATA(10, "Missing Minimum Creative Approval Data"),
        BID_BELOW_AUCTION_FLOOR(100, "Bid was Below Auction Floor"),
        BID_BELOW_DEAL_FLOOR(101, "Bid was Below Deal Floor"),
        LOST_TO_HIGHER_BID(102, "Lost to Higher Bid"),
        LOST_TO_PMP_BID(103, "Lost to a Bid for a PMP Deal"),
        BUYER_SEAT_BLOCKED(104, "Buyer Seat Blocked");

        companion object {
            /**
             * Returns null for any code that is not listed.
             */
            fun fromCode(code: Int): LostReason? = values().find { it.code == code }
        }
    }
}
