/*
 * Parses the bid response JSON that the bidder page returns into seat and bid objects, keeps the
 * raw string in jsonStr, and exposes the first bid's price and expiration. decode reads every
 * field with the required getters, so one missing key or wrong type anywhere makes the whole
 * result null.
 */
package com.cymevia.sdk.rtb

import org.json.JSONArray
import org.json.JSONObject

class KPBidResponse(
    val id: String,
    val bidid: String,
    val cur: String,
    val seatbid: List<Seatbid>
) {

    // JSON string properties of bidResponse object
    var jsonStr: String? = null

    /**
     * Get first bid item
     */
    private fun firstBid(): Bid? {
        // Takes the first bid of the first seat only; an empty seatbid array, or a first seat with
        // no bids, gives null.
        return seatbid?.firstOrNull()?.bid?.firstOrNull()
    }

    /**
     * Get expiration time of bid
     */
    fun getExp(): Int {
        // -1 marks a response with no bid.
        return firstBid()?.exp ?: -1
    }

    /**
     * Get price value of bid
     */
    fun getPrice(): Double {
        // -1.0 marks a response with no bid, e.g. {"id":"a","bidid":"b","cur":"USD","seatbid":[]}
        // decodes but has price -1.0.
        return firstBid()?.price ?: -1.toDouble()
    }

    companion object {

        /**
         * Decode a json string to bidResponse object
         */
        fun decode(jsonString: String): KPBidResponse? {

            var response: KPBidResponse?

            try {
                // Malformed JSON, a missing key or a value of the wrong type throws here or in the
                // getters below and lands in the catch.
                val json = JSONObject(jsonString)
                val id = json.getString("id")
                val  bidid = json.getString("bidid")
                val cur = json.getString("cur")

                val seatArray = json.getJSONArray("seatbid")

                val seatbids = ArrayList<Seatbid>()

                val length = seatArray.length()
                for (i in 0 until length) {
                    val jsonObject = seatArray.getJSONObject(i)
                    val seat = jsonObject.getString("seat")
                    // group must be an integer; a missing value fails the parse.
                    val group = jsonObject.getInt("group")
                    val bidArray = jsonObject.getJSONArray("bid")
                    val bids = ArrayList<Bid>()
                    val bidCount = bidArray.length()
                    for (j in 0 until bidCount) {
                        val bidObject = bidArray.getJSONObject(j)
                        val price = bidObject.getDouble("price")
                        val exp = bidObject.getInt("exp")
                        bids.add(Bid(price, exp))

                    }
                    seatbids.add(Seatbid(seat, group, bids))
                }
                response = KPBidResponse(id, bidid, cur, seatbids)
                // jsonStr is set only after the whole structure parsed.
                response.jsonStr = jsonString

            } catch (e: Exception) {
                println("Decoding error: $e")
                response = null
            }

            return response
        }
    }

    class Seatbid(
        val seat: String,
        val group: Int,
        val bid: List<Bid>
    )

    class Bid(
        val price: Double,
        val exp: Int
    )
}
