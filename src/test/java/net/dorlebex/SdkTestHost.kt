package net.dorlebex

import android.content.Context
import android.os.Looper
import android.webkit.WebView
import com.cymevia.sdk.SDKInitializationListener
import com.cymevia.sdk.ads.internal.html_view.HtmlManager
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import net.dorlebex.sdk.Dorlebex
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import standin.AdServerStandIn

/**
 * What the SDK tests share: the ad-server stand-in, the multi-env setting that points the SDK at
 * it, waiting for answers, and playing an ad page through its bridge.
 */
object SdkTestHost {
    /**
     * These are the credentials the server accepts. Some tests remove or replace them to provoke
     * failures.
     */
    const val PUBLISHER_ID = "1234"
    const val TOKEN = "5f2b8c1e9a7d4063b1e8f0c2d9a6e437"

    /**
     * Started on first use, then shared by every caller of this object.
     */
    val server: AdServerStandIn by lazy { AdServerStandIn.start() }

    /** Multi-env on, and the API and waterfall URLs stored the way TestUtils stores them. */
    fun pointAtStandIn(context: Context) {
        System.setProperty("cymevia.multi_env", "true")
        // The file and key names must match what TestUtils writes, or the SDK would not find these
        // URLs. commit() writes synchronously, so the values are in place before the next call.
        context.getSharedPreferences("MULTI_ENV_SHARED_PREFS_NAME", Context.MODE_PRIVATE).edit()
            .putString("API_URL_KEY", "${server.baseUrl()}/api")
            .putString("WATERFALL_URL_KEY", "${server.baseUrl()}/api/waterfall")
            .commit()
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    fun idleUntil(condition: () -> Boolean) {
        // The timeout is 15 seconds, because real threads make the round trips to the server. A
        // slower answer fails the test.
        val end = System.currentTimeMillis() + 15_000
        while (System.currentTimeMillis() < end) {
            // Idling runs the callbacks queued on the main looper before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // A short sleep lets background threads progress without a busy spin.
            Thread.sleep(10)
        }
        fail("Timed out waiting")
    }

    class InitResult : SDKInitializationListener {
        val results = mutableListOf<String>()
        override fun onInitSuccess() { results.add("success") }
        /**
         * The message itself is recorded, so tests can compare it, e.g. "Server response:403".
         */
        override fun onInitError(message: String) { results.add(message) }
    }

    fun initialize(context: Context) {
        pointAtStandIn(context)
        val result = InitResult()
        Dorlebex.initialize(context, PUBLISHER_ID, TOKEN, result)
        idleUntil { result.results.isNotEmpty() }
        assertEquals(listOf("success"), result.results)
    }

    /** The page's side of the bridge: calls a bridge method as the page's script would. */
    fun page(webView: WebView, method: String, vararg args: Any) {
        val bridge = shadowOf(webView).getJavascriptInterface(HtmlViewWrapper.BRIDGE_NAME)
        // This uses the first public method matching the name and argument count. Overloads with
        // the same count are not told apart.
        bridge.javaClass.methods.first { it.name == method && it.parameterCount == args.size }.invoke(bridge, *args)
        // Idling runs whatever the call queued on the main looper before the test checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The page finished loading, as the WebViewClient hears it. */
    fun pageFinished(webView: WebView) {
        shadowOf(webView).webViewClient.onPageFinished(webView, shadowOf(webView).lastLoadedUrl)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The full-screen ads' web views that HtmlManager keeps, by unique placement id. */
    @Suppress("UNCHECKED_CAST")
    fun fullScreenViews(): Map<String, HtmlViewWrapper> =
        HtmlManager::class.java.getDeclaredField("htmlViews").run { isAccessible = true; get(HtmlManager) } as Map<String, HtmlViewWrapper>

    /** Runs the load, then waits for the full-screen ad's web view it made, and its page URL. */
    fun awaitNewFullScreenView(load: () -> Unit): WebView {
        // A snapshot of the existing keys tells this load's view apart from earlier ones.
        val before = fullScreenViews().keys.toSet()
        load()
        var webView: WebView? = null
        idleUntil {
            webView = fullScreenViews().filterKeys { it !in before }.values.firstOrNull()?.mWebView
            // The wait also requires a loaded URL, so the returned view has already started its
            // page.
            webView?.let { shadowOf(it).lastLoadedUrl } != null
        }
        return webView!!
    }
}
