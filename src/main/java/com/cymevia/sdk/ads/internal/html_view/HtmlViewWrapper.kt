/*
 * init builds the WebView; when that throws, webViewInitialized stays false and mWebView null, and
 * calls that use the web view do nothing. Calls to the page go through callPage, which joins
 * quoted arguments into a script run on the main thread; the page's calls arrive through Bridge
 * and are posted to the listener there. Page events that run before setHtmlWebViewListener find no
 * listener and are lost. destroy() clears the listener and every pending post first, so no queued
 * call reaches the listener afterwards.
 */
package com.cymevia.sdk.ads.internal.html_view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import com.cymevia.general.WidgetType
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.AdType
import com.cymevia.sdk.server.APIManager
import java.util.Locale
import org.json.JSONObject

/**
 * A WebView holding one ad page, and the bridge between the two: the page calls the bridge's
 * methods, and the SDK calls the page's functions. A full-screen view fills its parent; any other
 * is as high as its page.
 */
class HtmlViewWrapper(context: Context, private val apiManager: APIManager, isFullScreen: Boolean) {

    private val TAG = HtmlViewWrapper::class.java.simpleName

    @JvmField
    var webViewInitialized = false

    @JvmField
    var mWebView: WebView? = null

    private var listener: IOnHtmlWebViewInterface? = null
    /**
     * Read by getParameters; stays interstitial unless setWidgetType is called.
     */
    private var widgetType: String = WidgetType.WIDGET_TYPE_INTERSTITIAL.stringValue
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        try {
            mWebView = createWebView(context, isFullScreen)
            webViewInitialized = true
        } catch (e: Exception) {
            KPLogger.e(TAG, "Error when trying to create the web view: ${e.message}")
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun createWebView(context: Context, isFullScreen: Boolean) = WebView(context).apply {
        // JavaScript is needed by both the bridge and callPage.
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        // Lets the page start media without a tap.
        settings.mediaPlaybackRequiresUserGesture = false
        // Transparent, so the container's background shows behind the page, black in the
        // full-screen activity.
        setBackgroundColor(Color.TRANSPARENT)
        val height = if (isFullScreen) ViewGroup.LayoutParams.MATCH_PARENT else ViewGroup.LayoutParams.WRAP_CONTENT
        layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                listener?.onHtmlFinishedLoading()
            }
        }
        addJavascriptInterface(Bridge(), BRIDGE_NAME)
    }

    fun setHtmlWebViewListener(listener: IOnHtmlWebViewInterface?) {
        this.listener = listener
    }

    /**
     * The widget type whose parameters the page reads.
     */
    fun setWidgetType(widgetType: String) {
        this.widgetType = widgetType
    }

    fun loadHtml(url: String?) {
        if (url == null) {
            KPLogger.e(TAG, "loadHtml: no page to load")
            return
        }
        mWebView?.loadUrl(url)
    }

    /**
     * JSONObject.quote makes each text a quoted and escaped JavaScript string literal, so quotes
     * inside the JSON do not end the argument.
     */
    fun loadContent(keys: String, content: String) = callPage("loadContent", JSONObject.quote(keys), JSONObject.quote(content))

    fun loadFromRtb(rtbResponse: String) = callPage("loadFromRtb", JSONObject.quote(rtbResponse))

    /**
     * requestBid(AdType.Rewarded) runs requestBid("rewarded") in the page.
     */
    fun requestBid(adType: AdType) = callPage("requestBid", JSONObject.quote(adType.name.lowercase(Locale.ROOT)))

    fun confirmWin(price: Double) = callPage("confirmWin", price.toString())

    fun confirmLoss(bidPrice: Double, lossReason: Int) = callPage("confirmLoss", bidPrice.toString(), lossReason.toString())

    /**
     * Tells the page its view is now on screen.
     */
    fun notifyOnScreen() = callPage("adOnScreen")

    fun destroy() {
        listener = null
        // Drops every pending post of this handler, queued page calls and bridge calls alike.
        mainHandler.removeCallbacksAndMessages(null)
        // The view is detached from its parent before it is destroyed.
        mWebView?.let { webView ->
            webView.removeJavascriptInterface(BRIDGE_NAME)
            (webView.parent as? ViewGroup)?.removeView(webView)
            webView.destroy()
        }
        mWebView = null
        webViewInitialized = false
    }

    private fun callPage(function: String, vararg args: String) {
        // Numbers go unquoted: confirmLoss(2.0, 3) builds the script confirmLoss(2.0,3).
        val script = "$function(${args.joinToString(",")})"
        // After destroy mWebView is null and the script is not run.
        onMainThread { mWebView?.evaluateJavascript(script, null) }
    }

    private fun onMainThread(action: () -> Unit) {
        // Runs at once on the main thread, else posts to mainHandler, where destroy() can still
        // drop it.
        if (Looper.myLooper() == Looper.getMainLooper()) action() else mainHandler.post(action)
    }

    /**
     * The page's calls arrive on a WebView thread; each goes on to the listener on the main thread.
     */
    inner class Bridge {
        private fun toListener(call: IOnHtmlWebViewInterface.() -> Unit) {
            // Always posts; the listener is read when the post runs, so after a destroy in between
            // it is null and the call is dropped.
            mainHandler.post { listener?.call() }
        }

        /**
         * Not posted: it answers the page at once on the bridge thread, with the parameters for
         * the current widgetType.
         */
        @JavascriptInterface
        fun getParameters(): String = apiManager.getWebViewParameters(widgetType)

        @JavascriptInterface
        fun onViewReady() = toListener { onViewReady() }

        @JavascriptInterface
        fun onAdLoaded(disableBack: Boolean) = toListener { onAdLoaded(disableBack) }

        @JavascriptInterface
        fun onAdFailedToLoad(code: Int, message: String) = toListener { onAdFailedToLoad(KPError(code, message)) }

        @JavascriptInterface
        fun onAdFailedToStart(statusCode: Int, message: String) = toListener { onAdFailedToStart(statusCode, message) }

        @JavascriptInterface
        fun onAdStarted() = toListener { onAdStarted() }

        @JavascriptInterface
        fun onAdImpression() = toListener { onAdImpression() }

        @JavascriptInterface
        fun onRewarded() = toListener { onRewarded() }

        @JavascriptInterface
        fun onClose() = toListener { onClose() }

        @JavascriptInterface
        fun onErrorReceived(message: String) = toListener { onErrorReceived(message) }

        @JavascriptInterface
        fun onBidResponse(bidResponse: String) = toListener { onBidResponse(bidResponse) }

        @JavascriptInterface
        fun onBidRequestError(code: Int, message: String) = toListener { onBidRequestError(KPError(code, message)) }

        @JavascriptInterface
        fun onFinishBidSession() = toListener { onFinishBidSession() }
    }

    companion object {
        /** The name the page finds the bridge under. */
        const val BRIDGE_NAME = "CymeViaBridge"
    }
}
