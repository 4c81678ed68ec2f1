/*
 * Covers interstitial and rewarded ads from load to close. A load goes through the waterfall to a
 * WebView that HtmlManager keeps, and the test plays the page's bridge calls. show() starts
 * CymeViaActivity, which the test builds from the started intent. The SDK is initialized before
 * each test, and some tests edit the server's waterfall or publisher data, or the stored app
 * properties, and put them back. Error codes are checked for an empty waterfall, an unusable item,
 * an unknown publisher, a second load and a show after close. Destroying an activity releases an
 * ad only through a MemoryManager that holds that ad's loader.
 */
package net.dorlebex.ads.fullscreen

import android.app.Activity
import android.app.Application
import android.webkit.WebView
import com.cymevia.general.MemoryManager
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.general.utils.PropertiesObj
import com.cymevia.sdk.ads.fullscreen.CymeViaActivity
import net.dorlebex.SdkTestHost
import net.dorlebex.SdkTestHost.page
import net.dorlebex.SdkTestHost.server
import net.dorlebex.ads.fullscreen.interstial.DorlebexInterstitialAd
import net.dorlebex.ads.fullscreen.interstial.DorlebexInterstitialAdCallback
import net.dorlebex.ads.fullscreen.interstial.DorlebexInterstitialAdLoader
import net.dorlebex.ads.fullscreen.rewarded.DorlebexRewardedAd
import net.dorlebex.ads.fullscreen.rewarded.DorlebexRewardedAdCallback
import net.dorlebex.ads.fullscreen.rewarded.DorlebexRewardedAdLoader
import net.dorlebex.rtb.DorlebexBidLoader
import net.dorlebex.sdk.DorlebexError
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.SubscriberExceptionEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullScreenAdTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private lateinit var activity: Activity

    /** Hears both kinds of full-screen ad. */
    class Events : DorlebexInterstitialAdCallback, DorlebexRewardedAdCallback {
        val events = mutableListOf<String>()
        var ad: Any? = null
        var error: DorlebexError? = null
        /**
         * Runs after `closed` is recorded, and only for interstitials.
         */
        var onClosed: () -> Unit = {}
        override fun onAdFailedToLoad(error: DorlebexError) { this.error = error; events.add("failedToLoad") }
        override fun onAdLoaded(ad: DorlebexInterstitialAd) { this.ad = ad; events.add("loaded") }
        override fun onAdLoaded(ad: DorlebexRewardedAd) { this.ad = ad; events.add("loaded") }
        override fun onAdFailedToShow(ad: DorlebexInterstitialAd, error: DorlebexError) { this.error = error; events.add("failedToShow") }
        override fun onAdFailedToShow(ad: DorlebexRewardedAd, error: DorlebexError) { this.error = error; events.add("failedToShow") }
        override fun onAdShown(ad: DorlebexInterstitialAd) { events.add("shown") }
        override fun onAdShown(ad: DorlebexRewardedAd) { events.add("shown") }
        override fun onAdImpression(ad: DorlebexInterstitialAd) { events.add("impression") }
        override fun onAdImpression(ad: DorlebexRewardedAd) { events.add("impression") }
        override fun onAdClosed(ad: DorlebexInterstitialAd) { events.add("closed"); onClosed() }
        override fun onAdClosed(ad: DorlebexRewardedAd) { events.add("closed") }
        override fun onRewardReceived(ad: DorlebexRewardedAd) { events.add("rewarded") }
    }

    /** Hears the exceptions that the event bus caught in its subscribers. */
    class BusFailures {
        val errors = mutableListOf<Throwable>()
        @Subscribe
        fun on(event: SubscriberExceptionEvent) { errors.add(event.throwable) }
    }

    @Before
    fun setUp() {
        // Runs before every test, so each test starts with an initialized SDK and stored app
        // properties.
        SdkTestHost.initialize(app)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    /** Loads through the waterfall and plays the page up to loaded; returns the ad's web view. */
    private fun loadAd(events: Events, load: () -> Unit): WebView {
        // The view is found by comparing HtmlManager's keys before and after the load, so ads that
        // are already kept do not get in the way.
        val webView = SdkTestHost.awaitNewFullScreenView(load)
        page(webView, "onViewReady")
        // loadContent is evaluated only after onViewReady, and `loaded` reaches the callback only
        // when the page calls onAdLoaded.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("loadContent("))
        page(webView, "onAdLoaded", false)
        assertEquals(listOf("loaded"), events.events)
        return webView
    }

    /** Shows the ad and brings up the activity it starts; returns that activity. */
    private fun show(showAd: () -> Unit): CymeViaActivity {
        showAd()
        // show() starts an activity instead of drawing in place; Robolectric records the intent,
        // and building the activity from it runs the SDK's activity code.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(CymeViaActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(CymeViaActivity::class.java, intent).setup().get()
    }

    @Test
    fun interstitialLoadsShowsAndCloses() {
        val events = Events()
        val webView = loadAd(events) { DorlebexInterstitialAd.load(activity, events) }
        // The interstitial plays in vast-player.html, and the waterfall request names its widget
        // type in the query.
        assertEquals("${server.baseUrl()}/pages/vast-player.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(server.requests().any { it.contains("/waterfall?") && it.contains("widget_type=interstitial") })
        val ad = events.ad as DorlebexInterstitialAd
        assertTrue(ad.isLoaded)

        // The SDK answers page finished by evaluating a call that begins with
        // `omidSession.start(`.
        SdkTestHost.pageFinished(webView)
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("omidSession.start("))

        val shown = show { ad.show() }
        // The same WebView is moved into the window of the shown activity.
        assertTrue(webView.rootView === shown.window.decorView)
        assertEquals("adOnScreen()", shadowOf(webView).lastEvaluatedJavascript)
        page(webView, "onAdStarted")
        page(webView, "onAdImpression")
        // The app loads its next ad as soon as this one is closed.
        val next = Events()
        // This is the case under test: loading the next interstitial from inside onAdClosed must
        // succeed, and no subscriber may throw while the close is handled.
        events.onClosed = { DorlebexInterstitialAd.load(activity, next) }
        val failures = BusFailures()
        EventBus.getDefault().register(failures)
        // onClose fires onAdClosed, which starts the next load; the wait ends when the new ad's
        // WebView has a URL.
        val nextWebView = SdkTestHost.awaitNewFullScreenView { page(webView, "onClose") }
        EventBus.getDefault().unregister(failures)
        assertEquals(listOf<Throwable>(), failures.errors)
        page(nextWebView, "onViewReady")
        page(nextWebView, "onAdLoaded", false)
        assertEquals(listOf("loaded"), next.events)
        // The closed ad's page is told to finish its session, and the activity is finishing.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.startsWith("omidSession.finish("))
        assertTrue(shown.isFinishing)
        assertEquals(listOf("loaded", "shown", "impression", "closed"), events.events)
    }

    @Test
    fun rewardedLoadsShowsRewardsAndCloses() {
        val events = Events()
        val webView = loadAd(events) { DorlebexRewardedAd.load(activity, events) }
        // A rewarded request sends is_rewarded=1 next to its widget type.
        assertTrue(server.requests().any { it.contains("widget_type=rewarded") && it.contains("is_rewarded=1") })
        val shown = show { (events.ad as DorlebexRewardedAd).show() }
        page(webView, "onAdStarted")
        // onRewarded arrives as onRewardReceived; no impression is listed because the page never
        // sent one in this test.
        page(webView, "onRewarded")
        page(webView, "onClose")
        assertTrue(shown.isFinishing)
        assertEquals(listOf("loaded", "shown", "rewarded", "closed"), events.events)
    }

    /**
     * Waits for the first error, then asserts it was the only event, so a failed load never also
     * reports loaded.
     */
    private fun loadFails(): DorlebexError {
        val events = Events()
        DorlebexInterstitialAd.load(activity, events)
        SdkTestHost.idleUntil { events.error != null }
        assertEquals(listOf("failedToLoad"), events.events)
        return events.error!!
    }

    @Test
    fun loadFailuresAndRefusals() {
        val waterfall = server.data().getJSONObject("waterfall")
        // Without an interstitial entry the waterfall has no offers: 10404.
        val interstitial = waterfall.remove("interstitial")
        assertEquals(10404, loadFails().errorCode)
        // An item with no page, of no known type, when the app has no interstitial page either.
        val properties = ServerConfigStorage.getInstance().loadAppProperties()
        // Empty app properties remove the app's interstitial page, so an item of an unknown type
        // with no page of its own fails with 10403.
        ServerConfigStorage.getInstance().insertAppProperties(PropertiesObj(JSONObject()))
        // A copy of the saved entry is edited, so the original object can be put back unchanged.
        waterfall.put("interstitial", JSONObject(interstitial.toString()).put("items", JSONArray("""[["1003", "flash", null, "<div/>"]]""")))
        assertEquals(10403, loadFails().errorCode)
        ServerConfigStorage.getInstance().insertAppProperties(properties)
        waterfall.put("interstitial", interstitial)

        val publishers = server.data().getJSONObject("publishers")
        // With the publisher removed, the server refuses the load: 10400.
        val token = publishers.remove(SdkTestHost.PUBLISHER_ID)
        assertEquals(10400, loadFails().errorCode)
        publishers.put(SdkTestHost.PUBLISHER_ID, token)
    }

    @Test
    fun secondLoadAndShowAreRefusedAndDestroyedActivityReleasesItsAds() {
        val events = Events()
        val refused = Events()
        val webView = loadAd(events) {
            // The second load starts while the first is pending and is refused with 10415.
            DorlebexInterstitialAd.load(activity, events)
            DorlebexInterstitialAd.load(activity, refused)
        }
        assertEquals(10415, refused.error!!.errorCode)
        val ad = events.ad as DorlebexInterstitialAd
        val shown = show { ad.show() }
        // A second show while the ad is on screen is ignored; a show after it closed fails.
        ad.show()
        assertFalse(shown.isFinishing)
        assertEquals(listOf("loaded"), events.events)
        page(webView, "onClose")
        // After close the ad can no longer be shown, so show reports 10500 through
        // onAdFailedToShow.
        ad.show()
        assertEquals(10500, events.error!!.errorCode)

        val other = Events()
        loadAd(other) { DorlebexRewardedAd.load(activity, other) }
        val rewarded = other.ad as DorlebexRewardedAd
        // A MemoryManager built with only the interstitial loader leaves the rewarded ad loaded;
        // only one that holds the rewarded loader releases it.
        MemoryManager(listOf(DorlebexInterstitialAdLoader.instance), DorlebexBidLoader.instance).onActivityDestroyed(activity)
        assertTrue(rewarded.isLoaded)
        MemoryManager(listOf(DorlebexRewardedAdLoader.instance), DorlebexBidLoader.instance).onActivityDestroyed(activity)
        assertFalse(rewarded.isLoaded)
    }
}
