/*
 * Drives a banner through its page bridge. After SDK init the banner is added to an activity, and
 * load() fetches the waterfall and puts a WebView inside the banner. The tests then call the
 * bridge as the page's script would, checking the callback order, the gravity set by show() and
 * the JavaScript the SDK evaluates. A second test covers a show before any load and a waterfall
 * that has no banner entry.
 */
package net.dorlebex.ads.banner

import android.app.Activity
import android.app.Application
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import net.dorlebex.SdkTestHost
import net.dorlebex.SdkTestHost.server
import net.dorlebex.sdk.DorlebexError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DorlebexBannerViewTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /**
     * Records callbacks by name in arrival order; errors go to a separate list, so errors[i] is
     * the i-th failure and not tied to an event index.
     */
    class Recorder : DorlebexBannerAdCallback {
        val events = mutableListOf<String>()
        val errors = mutableListOf<DorlebexError>()
        override fun onAdFailedToLoad(error: DorlebexError) { events.add("failedToLoad"); errors.add(error) }
        override fun onAdLoaded() { events.add("loaded") }
        override fun onAdShown() { events.add("shown") }
        override fun onAdFailedToShow(error: DorlebexError) { events.add("failedToShow"); errors.add(error) }
        override fun onAdImpression() { events.add("impression") }
        override fun onAdClosed() { events.add("closed") }
    }

    /** An initialized SDK, and a banner in an activity's content view, as an app would add it. */
    private fun bannerInActivity(recorder: Recorder): DorlebexBannerView {
        // Initializes the SDK on every call, so each test starts from a successful init against
        // the test server.
        SdkTestHost.initialize(app)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = DorlebexBannerView(activity)
        banner.setBannerCallback(recorder)
        // The activity's content view is a FrameLayout, which is why the test can later read the
        // banner's params as FrameLayout.LayoutParams to check gravity.
        activity.findViewById<FrameLayout>(android.R.id.content)!!.addView(banner,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        return banner
    }

    private fun gravity(banner: DorlebexBannerView) = (banner.layoutParams as FrameLayout.LayoutParams).gravity

    @Test
    fun loadShowImpressionClose() {
        val recorder = Recorder()
        val banner = bannerInActivity(recorder)

        banner.load()
        // Load is asynchronous; the first child appearing is how the test knows the WebView
        // exists.
        SdkTestHost.idleUntil { banner.childCount > 0 }
        val webView = banner.getChildAt(0) as WebView
        assertEquals("${server.baseUrl()}/pages/javascript.html", shadowOf(webView).lastLoadedUrl)

        // Only after the page reports ready does the SDK evaluate `loadContent(...)` with the ad
        // markup, and the callback is still silent; `loaded` comes only from the page's
        // onAdLoaded.
        SdkTestHost.page(webView, "onViewReady")
        val loadContent = shadowOf(webView).lastEvaluatedJavascript
        assertTrue(loadContent, loadContent.startsWith("loadContent(") && loadContent.contains("Stand-in banner"))
        assertEquals(emptyList<String>(), recorder.events)
        SdkTestHost.page(webView, "onAdLoaded", false)
        assertEquals(listOf("loaded"), recorder.events)

        // show() turns the position into gravity and tells the page `adOnScreen()`; BOTTOM_CENTER
        // becomes BOTTOM or CENTER_HORIZONTAL.
        banner.setBannerPosition(DorlebexBannerView.Position.BOTTOM_CENTER)
        banner.show()
        assertEquals(listOf("loaded", "shown"), recorder.events)
        assertEquals(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL, gravity(banner))
        assertEquals("adOnScreen()", shadowOf(webView).lastEvaluatedJavascript)

        // A null position falls back to CENTER.
        banner.setBannerPosition(null)
        banner.show()
        assertEquals(Gravity.CENTER, gravity(banner))

        SdkTestHost.page(webView, "onAdImpression")
        SdkTestHost.page(webView, "onClose")
        // The second show is recorded as another `shown`, and closing removes the WebView from the
        // banner.
        assertEquals(listOf("loaded", "shown", "shown", "impression", "closed"), recorder.events)
        assertEquals(0, banner.childCount)
    }

    @Test
    fun showBeforeLoadAndEmptyWaterfallFail() {
        val recorder = Recorder()
        val banner = bannerInActivity(recorder)

        // Showing a banner that was never loaded fails at once with 10500.
        banner.show()
        assertEquals(listOf("failedToShow"), recorder.events)
        assertEquals(10500, recorder.errors[0].errorCode)
        assertEquals("Banner is not loaded", recorder.errors[0].message)

        val waterfall = server.data().getJSONObject("waterfall")
        // The server's data is edited while holding its lock, and the removed entry is put back in
        // finally so that later tests still find a banner waterfall.
        val bannerWaterfall = synchronized(server.data()) { waterfall.remove("banner") }
        try {
            banner.load()
            // Waits for a second event, because failedToShow is already recorded.
            SdkTestHost.idleUntil { recorder.events.size > 1 }
        } finally {
            synchronized(server.data()) { waterfall.put("banner", bannerWaterfall) }
        }
        assertEquals(listOf("failedToShow", "failedToLoad"), recorder.events)
        // With no banner entry the load fails with 10404 "No offers", and no WebView is added.
        assertEquals(10404, recorder.errors[1].errorCode)
        assertEquals("No offers", recorder.errors[1].message)
        assertEquals(0, banner.childCount)
    }
}
