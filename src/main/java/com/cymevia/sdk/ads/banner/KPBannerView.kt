/*
 * The banner holds one HtmlViewWrapper at a time and an isLoaded flag, both reset by
 * destroyHtmlView, which load(), close() and every load failure run. Control goes load() →
 * ContentLogicLoader → loadOffer → loadHtml; the page then calls onViewReady, which sends it the
 * offer, and onAdLoaded, which sets isLoaded. show() succeeds only after that, and the page's
 * onClose or an error after loading ends in close(), which also clears the pages' session cookies.
 * apiManager must be set before load().
 */
package com.cymevia.sdk.ads.banner

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.cymevia.general.WidgetType
import com.cymevia.general.database.ServerConfigStorage
import com.cymevia.general.structure.ContentData
import com.cymevia.general.structure.ContentItem
import com.cymevia.general.utils.KPLogger
import com.cymevia.general.utils.SdkCookieManager
import com.cymevia.general.utils.StorageLife
import com.cymevia.sdk.KPError
import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager
import com.cymevia.sdk.ads.fullscreen.internal.ContentLogicLoader
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper
import com.cymevia.sdk.ads.internal.html_view.IOnHtmlWebViewInterface
import com.cymevia.sdk.server.APIManager
import java.util.Locale
import org.json.JSONObject

/**
 * A banner: load() takes the banner waterfall's first offer into a web view inside this view,
 * show() shows it at the chosen position of its parent, and close() ends it. What happens reaches
 * the bannerAdCallback.
 */
open class KPBannerView : FrameLayout {

    constructor(context: Context?) : super(context!!)
    constructor(context: Context?, attrs: AttributeSet?) : super(context!!, attrs)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(context!!, attrs, defStyleAttr)
    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context!!, attrs, defStyleAttr, defStyleRes)

    private val TAG = KPBannerView::class.java.simpleName

    /**
     * Read only when load() starts; null makes load() fail with SDK_INIT_ERROR_CODE.
     */
    var apiManager: APIManager? = null
    var bannerAdCallback: BannerAdCallback? = null

    private var position = Position.CENTER
    private var htmlView: HtmlViewWrapper? = null
    /**
     * True only between the page's onAdLoaded and the next destroyHtmlView; show() refuses while
     * it is false.
     */
    private var isLoaded = false

    /**
     * Where the banner sits in its parent (a FrameLayout).
     */
    enum class Position(val gravity: Int) {
        CENTER(Gravity.CENTER),
        TOP_LEFT(Gravity.TOP or Gravity.START),
        TOP_CENTER(Gravity.TOP or Gravity.CENTER_HORIZONTAL),
        TOP_RIGHT(Gravity.TOP or Gravity.END),
        BOTTOM_LEFT(Gravity.BOTTOM or Gravity.START),
        BOTTOM_RIGHT(Gravity.BOTTOM or Gravity.END),
        BOTTOM_CENTER(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL)
    }

    fun setBannerPosition(position: Position) {
        this.position = position
    }

    /**
     * Requests the banner waterfall and loads its first offer; a banner loaded before is dropped.
     */
    fun load() {
        val manager = apiManager ?: return failLoad(KPError(KPError.SDK_INIT_ERROR_CODE, "SDK not initialized"))
        // Drops any earlier banner and clears isLoaded before the new request, so show() is
        // refused until this load finishes.
        destroyHtmlView()
        // The style id comes from the properties stored under FullScreenAdManager.TAG; the default
        // applies only when no such properties exist, as optString does not return null.
        val styleId = ServerConfigStorage.getInstance().loadProperties(FullScreenAdManager.TAG)?.optString("style_id") ?: DEFAULT_STYLE_ID
        ContentLogicLoader(manager, object : ContentLogicLoader.IOnContentDataReadyCallback {
            override fun onDataReady(preparedData: ContentData) = loadOffer(manager, preparedData)
            override fun onNoContentOffers() = failLoad(KPError(KPError.Type.noOffer))
            override fun onLoadContentFailed(error: KPError) = failLoad(error)
        }).loadWaterfall(WidgetType.WIDGET_TYPE_BANNER.stringValue, styleId, "0")
    }

    /**
     * Shows a loaded banner at its position and tells its page it is on screen.
     */
    fun show() {
        val view = htmlView
        val webView = view?.mWebView
        if (!isLoaded || webView == null) {
            bannerAdCallback?.onAdFailedToShow(KPError(KPError.SHOW_ERROR, "Banner is not loaded"))
            return
        }
        (layoutParams as? LayoutParams)?.let {
            it.gravity = position.gravity
            layoutParams = it
        }
        // loadOffer added the web view INVISIBLE, so it stays hidden until here.
        webView.visibility = View.VISIBLE
        visibility = View.VISIBLE
        view.notifyOnScreen()
        bannerAdCallback?.onAdShown()
    }

    fun close() {
        // Runs for the app's call and for the page's onClose or an error after loading; the
        // callback hears onAdClosed each time.
        destroyHtmlView()
        SdkCookieManager.resetStorage(context, WidgetType.WIDGET_TYPE_BANNER.stringValue, StorageLife.WIDGET)
        bannerAdCallback?.onAdClosed()
    }

    private fun loadOffer(manager: APIManager, contentData: ContentData) {
        // Only the first offer is used; ContentLogicLoader sends onDataReady only with at least
        // one item.
        val item = contentData.contentDataItems[0]
        val url = getUrl(item) ?: return failLoad(KPError(KPError.Type.loadFailedBadResponse))
        // false gives a WRAP_CONTENT height, so the banner is as high as its page.
        val view = HtmlViewWrapper(context, manager, false)
        // Set before the check so that destroyHtmlView on failure also destroys this wrapper.
        htmlView = view
        if (!view.webViewInitialized) {
            destroyHtmlView()
            return failLoad(KPError(KPError.Type.loadFailedWebViewInit))
        }
        view.setWidgetType(WidgetType.WIDGET_TYPE_BANNER.stringValue)
        view.setHtmlWebViewListener(object : IOnHtmlWebViewInterface() {
            // The page calls onViewReady once it has loaded; only then is the offer sent, as the
            // keys map and the item, both as JSON text.
            override fun onViewReady() = view.loadContent(JSONObject(contentData.keysMap).toString(), item.getJSONitem().toString())
            override fun onAdLoaded(disableBack: Boolean) {
                isLoaded = true
                bannerAdCallback?.onAdLoaded()
            }
            override fun onAdFailedToLoad(error: KPError) = failLoad(error)
            override fun onAdFailedToStart(statusCode: Int, message: String) {
                bannerAdCallback?.onAdFailedToShow(KPError(statusCode, message))
            }
            override fun onAdImpression() {
                bannerAdCallback?.onAdImpression()
            }
            override fun onClose() = close()
            override fun onErrorReceived(message: String) {
                // Before onAdLoaded an error is a load failure; after it, the banner is closed.
                if (isLoaded) close() else failLoad(KPError(KPError.LOAD_ERROR, message))
            }
        })
        // Added hidden so the page can load and lay out inside this view before show().
        view.mWebView?.visibility = View.INVISIBLE
        addView(view.mWebView)
        view.loadHtml(url)
    }

    /**
     * The item's page, else its content type's default page, else the app's default page.
     */
    private fun getUrl(item: ContentItem): String? {
        // The content type's name is lowercased with Locale.ROOT, so the lookup key does not
        // depend on the device language.
        val properties = ServerConfigStorage.getInstance().loadAppProperties()
        return item.htmlUrl
            ?: item.htmlType?.let { properties?.getInterstitialDefaultLinkForType(it.name.lowercase(Locale.ROOT)) }
            ?: properties?.interstitialHtmlLink
    }

    private fun failLoad(error: KPError) {
        KPLogger.e(TAG, "Banner load failed: $error")
        destroyHtmlView()
        bannerAdCallback?.onAdFailedToLoad(error)
    }

    private fun destroyHtmlView() {
        htmlView?.destroy()
        htmlView = null
        isLoaded = false
    }

    companion object {
        private const val DEFAULT_STYLE_ID = "10"
    }
}
