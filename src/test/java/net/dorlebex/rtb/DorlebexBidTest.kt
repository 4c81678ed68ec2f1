/*
 * Tests header bidding for interstitial and rewarded ads. requestBid loads the bidder page named
 * in the app properties, and the page's onBidResponse becomes a DorlebexBid. confirmWin and
 * confirmLoss are forwarded to that page as JavaScript, and load(activity, bid, …) plays the bid's
 * JSON in rtb-player.html. DorlebexBidLoader keeps bid sessions in bidInstances, which the tests
 * expect to hold at most one per ad type. A session's state decides whether a new request is
 * refused (10415) or answered with the same bid. It also decides whether a load is refused as
 * unconfirmed (10415), expired (10416) or closed (10417).
 */
package net.dorlebex.rtb

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.webkit.WebView
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import com.cymevia.sdk.rtb.KPBid
import com.cymevia.sdk.rtb.KPBidManager
import net.dorlebex.SdkTestHost
import net.dorlebex.SdkTestHost.page
import net.dorlebex.SdkTestHost.server
import net.dorlebex.ads.fullscreen.interstial.DorlebexInterstitialAd
import net.dorlebex.ads.fullscreen.interstial.DorlebexInterstitialAdCallback
import net.dorlebex.ads.fullscreen.rewarded.DorlebexRewardedAd
import net.dorlebex.ads.fullscreen.rewarded.DorlebexRewardedAdCallback
import net.dorlebex.sdk.DorlebexError
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DorlebexBidTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    /**
     * Keeps the bids and only the codes of errors.
     */
    class Bids : DorlebexBidCallback {
        val bids = mutableListOf<DorlebexBid>()
        val errors = mutableListOf<Int>()
        override fun onBidResponse(bid: DorlebexBid) { bids.add(bid) }
        override fun onError(error: DorlebexError) { errors.add(error.errorCode) }
    }

    /**
     * Only load results matter in these tests; the show, impression and close callbacks do
     * nothing.
     */
    class Ads : DorlebexInterstitialAdCallback, DorlebexRewardedAdCallback {
        val events = mutableListOf<String>()
        override fun onAdFailedToLoad(error: DorlebexError) { events.add("failed ${error.errorCode}") }
        override fun onAdLoaded(ad: DorlebexInterstitialAd) { events.add("interstitial loaded") }
        override fun onAdLoaded(ad: DorlebexRewardedAd) { events.add("rewarded loaded") }
        override fun onAdFailedToShow(ad: DorlebexInterstitialAd, error: DorlebexError) {}; override fun onAdFailedToShow(ad: DorlebexRewardedAd, error: DorlebexError) {}
        override fun onAdShown(ad: DorlebexInterstitialAd) {}; override fun onAdShown(ad: DorlebexRewardedAd) {}
        override fun onAdImpression(ad: DorlebexInterstitialAd) {}; override fun onAdImpression(ad: DorlebexRewardedAd) {}
        override fun onAdClosed(ad: DorlebexInterstitialAd) {}; override fun onAdClosed(ad: DorlebexRewardedAd) {}
        override fun onRewardReceived(ad: DorlebexRewardedAd) {}
    }

    @Before
    fun setUp() {
        SdkTestHost.initialize(app)
        // The loader is a shared instance that outlives each test, so its session is reset after
        // init.
        DorlebexBidLoader.instance.resetSession()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /**
     * One seat with one bid at price 1.5; `exp` is in seconds, since 300 is expected to expire
     * about 300000 ms after the answer.
     */
    private fun response(bidid: String, exp: Int = 300) =
        """{"id":"r1","bidid":"$bidid","cur":"USD","seatbid":[{"seat":"s","group":0,"bid":[{"price":1.5,"exp":$exp}]}]}"""

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun js(webView: WebView) = shadowOf(webView).lastEvaluatedJavascript

    /** The web view of the bidder page the loader holds for the ad type's pending or loaded bid. */
    private fun bidderPage(adType: AdType): WebView {
        // Reflection reaches private fields: the session bid for this type, its bidManager, and
        // that manager's WebView wrapper; single() fails unless exactly one session has this type.
        val bid = DorlebexBidLoader.instance.bidInstances.values.single { it.getAdType() == adType.name }
        val manager = KPBid::class.java.getDeclaredField("bidManager").apply { isAccessible = true }.get(bid)
        val wrapper = KPBidManager::class.java.getDeclaredField("webViewWrapper").apply { isAccessible = true }.get(manager)
        return (wrapper as HtmlViewWrapper).mWebView!!
    }

    /** Loads an ad from a bid: the rtb player page gets the bid's response and says loaded. */
    private fun loadFromBid(json: String, load: (Ads) -> Unit): Ads {
        val ads = Ads()
        val player = SdkTestHost.awaitNewFullScreenView { load(ads) }
        // A bid is played in rtb-player.html rather than in the waterfall's page.
        assertEquals("${server.baseUrl()}/pages/rtb-player.html", shadowOf(player).lastLoadedUrl)
        page(player, "onViewReady")
        // The player receives the bid's response as a quoted JavaScript string, exactly the JSON
        // the bidder page sent.
        assertEquals("loadFromRtb(${JSONObject.quote(json)})", js(player))
        page(player, "onAdLoaded", false)
        return ads
    }

    /** Requests a bid of the ad type as an app does; the bidder page says ready and answers. */
    private fun requestBid(adType: AdType, answer: String): Pair<Bids, WebView> {
        val bids = Bids()
        // idle() then runs the main looper so that the bidder page exists before it is looked up.
        if (adType == AdType.Interstitial) DorlebexInterstitialAd.requestBid(activity, bids)
        else DorlebexRewardedAd.requestBid(activity, bids)
        idle()
        val bidder = bidderPage(adType)
        page(bidder, "onViewReady")
        page(bidder, "onBidResponse", answer)
        return bids to bidder
    }

    @Test
    fun interstitialBidIsWonAndItsAdLoads() {
        val json = response("b1")
        val bids = Bids()
        DorlebexInterstitialAd.requestBid(activity, bids)
        idle()
        val bidder = bidderPage(AdType.Interstitial)
        assertEquals("${server.baseUrl()}/pages/rtb-bidder.html", shadowOf(bidder).lastLoadedUrl)
        page(bidder, "onViewReady")
        // Once the page is ready, the SDK asks it for a bid, naming the ad type.
        assertEquals("requestBid(\"interstitial\")", js(bidder))
        // Taken just before the answer, so with exp 300 the expiry must fall within one second of
        // sent + 300000 ms.
        val sent = System.currentTimeMillis()
        page(bidder, "onBidResponse", json)

        val bid = bids.bids.single()
        assertEquals("b1", bid.getId())
        assertEquals(1.5, bid.getPrice(), 0.0)
        assertEquals("USD", bid.getCurrency())
        assertFalse(bid.isExpired())
        val expiresIn = bid.expirationDate()!!.time - sent
        assertTrue("expires in $expiresIn ms", expiresIn in 299_000..301_000)

        // The win is passed to the bidder page with the price as given.
        bid.confirmWin(1.5)
        assertEquals("confirmWin(1.5)", js(bidder))

        val ads = loadFromBid(json) { DorlebexInterstitialAd.load(activity, bid, it) }
        assertEquals(listOf("interstitial loaded"), ads.events)

        // A won bid loads once: its session is closed by the load.
        DorlebexInterstitialAd.load(activity, bid, ads)
        assertEquals(listOf("interstitial loaded", "failed 10417"), ads.events)
    }

    @Test
    fun rewardedBidIsWonAndItsAdLoads() {
        val json = response("b2")
        val (bids, bidder) = requestBid(AdType.Rewarded, json)
        val bid = bids.bids.single()
        bid.confirmWin(1.5)
        assertEquals("confirmWin(1.5)", js(bidder))

        val ads = loadFromBid(json) { DorlebexRewardedAd.load(activity, bid, it) }
        assertEquals(listOf("rewarded loaded"), ads.events)
    }

    @Test
    fun aBidSessionAnswersByItsState() {
        val first = Bids()
        val second = Bids()
        DorlebexInterstitialAd.requestBid(activity, first)
        // A second request while the first is still unanswered is refused with 10415.
        DorlebexInterstitialAd.requestBid(activity, second)
        idle()
        assertEquals(listOf(10415), second.errors)

        val bidder = bidderPage(AdType.Interstitial)
        page(bidder, "onViewReady")
        page(bidder, "onBidResponse", response("b3"))
        val bid = first.bids.single()

        val ads = Ads()
        // A bid without a confirmed win cannot load yet: 10415.
        DorlebexInterstitialAd.load(activity, bid, ads)
        assertEquals(listOf("failed 10415"), ads.events)

        val again = Bids()
        DorlebexInterstitialAd.requestBid(activity, again)
        idle()
        // While a session holds an answered bid, a new request gets that same object back.
        assertSame(bid, again.bids.single())

        bid.confirmLoss(1.5, KPBid.LostReason.LOST_TO_HIGHER_BID.code)
        // A loss is sent with its price and reason code, which for LOST_TO_HIGHER_BID is 102 in
        // the expected string.
        assertEquals("confirmLoss(1.5,102)", js(bidder))
        // Once the page finishes the session, the bid counts as closed and its load fails with
        // 10417.
        page(bidder, "onFinishBidSession")
        DorlebexInterstitialAd.load(activity, bid, ads)
        assertEquals(listOf("failed 10415", "failed 10417"), ads.events)
    }

    @Test
    fun badAndExpiredBidsAreRefused() {
        // The page's answer lacks the seat's group, so it is no bid.
        val (notABid, _) = requestBid(AdType.Interstitial, response("b4").replace("\"group\":0,", ""))
        // Without `group` the answer is no bid: nothing is delivered and the error is 10400.
        assertEquals(listOf<DorlebexBid>(), notABid.bids)
        assertEquals(listOf(10400), notABid.errors)

        // Expired beats unconfirmed; an expired bid is not handed back but requested anew.
        val ads = Ads()
        // exp = 0 gives a bid that has already expired when it arrives.
        val expired = requestBid(AdType.Interstitial, response("b5", exp = 0)).first.bids.single()
        assertTrue(expired.isExpired())
        // This unconfirmed, expired bid fails with 10416, not 10415, so expiry is checked first.
        DorlebexInterstitialAd.load(activity, expired, ads)
        val renewed = Bids()
        DorlebexInterstitialAd.requestBid(activity, renewed)
        idle()
        // The expired session is dropped: the new request gets no immediate bid, and a new session
        // with its own bidder page takes its place.
        assertEquals(listOf<DorlebexBid>(), renewed.bids)
        assertNotSame(expired, DorlebexBidLoader.instance.bidInstances.values.single())
        page(bidderPage(AdType.Interstitial), "onViewReady")

        // A win confirmed once the bid expired does not let it load.
        val lateWin = requestBid(AdType.Rewarded, response("b6", exp = 0)).first.bids.single()
        // Confirming a win after expiry does not make the bid loadable, which gives the second
        // 10416.
        lateWin.confirmWin(1.5)
        DorlebexRewardedAd.load(activity, lateWin, ads)
        assertEquals(listOf("failed 10416", "failed 10416"), ads.events)
    }

    @Test
    fun aBidFromTheServerLoadsWithoutAWin() {
        val json = response("b7")
        // A bid built straight from the server's JSON loads without confirmWin, and the player
        // still receives that JSON.
        val bid = DorlebexBid(json)
        val ads = loadFromBid(json) { DorlebexInterstitialAd.load(activity, bid, it) }
        assertEquals(listOf("interstitial loaded"), ads.events)
    }

    @Test
    fun withoutAppPropertiesBidsTimeOutAndLoadsFail() {
        // Before the app properties are stored there is no bidder or player page.
        val properties = ServerConfigStorage.getInstance().loadAppProperties()
        // Storing null app properties removes the bidder and player page links.
        ServerConfigStorage.getInstance().insertAppProperties(null)
        val failed = Ads()
        // The load fails with 10400. The request's 10400 arrives only later, which is why the test
        // waits with idleUntil.
        DorlebexInterstitialAd.load(activity, DorlebexBid(response("b8")), failed)
        val noBid = Bids()
        DorlebexInterstitialAd.requestBid(activity, noBid)
        SdkTestHost.idleUntil { noBid.errors.isNotEmpty() }
        // The properties are restored before the asserts, so a failing assert here does not leave
        // them cleared for later tests.
        ServerConfigStorage.getInstance().insertAppProperties(properties)
        assertEquals(listOf("failed 10400"), failed.events)
        assertEquals(listOf(10400), noBid.errors)
    }
}
