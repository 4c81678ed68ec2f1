package com.cymevia.sdk.ads.internal.html_view

import android.content.Context
import com.cymevia.sdk.server.APIManager
import java.util.concurrent.ConcurrentHashMap

/**
 * Keeps the full-screen ads' web views by unique placement id, so the activity that shows an ad
 * finds the view its wrapper loaded.
 */
object HtmlManager {
    private val htmlViews = ConcurrentHashMap<String, HtmlViewWrapper>()

    /**
     * A new full-screen view for the placement; one it held before is destroyed.
     */
    @JvmStatic
    fun initIntrstDefaultHtmlView(context: Context, uniquePlacementId: String, apiManager: APIManager): HtmlViewWrapper {
        val htmlView = HtmlViewWrapper(context, apiManager, true)
        // put returns the replaced view, which is destroyed only after the map holds the new one.
        // If there was none, nothing happens.
        htmlViews.put(uniquePlacementId, htmlView)?.destroy()
        return htmlView
    }

    @JvmStatic
    fun getHtmlView(uniquePlacementId: String): HtmlViewWrapper? = htmlViews[uniquePlacementId]

    @JvmStatic
    fun removeHtmlView(uniquePlacementId: String) {
        // An unknown id does nothing.
        htmlViews.remove(uniquePlacementId)?.destroy()
    }
}
