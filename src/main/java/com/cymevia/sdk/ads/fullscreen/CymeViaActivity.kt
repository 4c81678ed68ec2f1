/*
 * onCreate moves the placement's web view from HtmlManager into a black full-screen frame,
 * registers on EventBus and tells the page it is on screen; with no view it finishes at once. A
 * CLOSE_FULL_SCREEN_AD event carrying the same placement id finishes it. finish() or onDestroy,
 * whichever comes first, posts the close messages once; onDestroy then unregisters and removes the
 * view.
 */
package com.cymevia.sdk.ads.fullscreen

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import com.cymevia.general.EventMessage
import com.cymevia.general.utils.KPLogger
import com.cymevia.sdk.ads.internal.html_view.HtmlManager
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe

/**
 * Shows a loaded full-screen ad: the web view its wrapper loaded, found by the ad's unique
 * placement id. It finishes when the ad asks to close, and its closing tells the ad it closed.
 */
class CymeViaActivity : Activity() {

    private var uniquePlacementId: String? = null
    private var disableBack = false
    private var closeSent = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        uniquePlacementId = intent.getStringExtra("unique_placement_id_key")
        disableBack = intent.getBooleanExtra("disableBack", false)
        val htmlView = uniquePlacementId?.let { HtmlManager.getHtmlView(it) }
        val webView = htmlView?.mWebView
        if (webView == null) {
            KPLogger.e(TAG, "No ad view for placement $uniquePlacementId")
            finish()
            return
        }
        (webView.parent as? ViewGroup)?.removeView(webView)
        val root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)
        root.addView(webView, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(root)
        EventBus.getDefault().register(this)
        htmlView.notifyOnScreen()
    }

    @Subscribe
    fun onHandleEvent(message: EventMessage) {
        // Comparing the placement id keeps one ad's close event from finishing another ad's
        // activity.
        if (message.messageType == EventMessage.MessageType.CLOSE_FULL_SCREEN_AD && message.additionalParam == uniquePlacementId) {
            finish()
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // disableBack comes from the intent; when true the back press does nothing.
        if (!disableBack) {
            super.onBackPressed()
        }
    }

    override fun finish() {
        sendClose()
        super.finish()
    }

    override fun onDestroy() {
        sendClose()
        EventBus.getDefault().unregister(this)
        // removeHtmlView also destroys the wrapper, so the web view ends with this activity.
        uniquePlacementId?.let { HtmlManager.removeHtmlView(it) }
        super.onDestroy()
    }

    /**
     * Tells the ad, once, that its activity is closing.
     */
    private fun sendClose() {
        val placementId = uniquePlacementId ?: return
        // closeSent stops the second caller, finish() or onDestroy, from posting again.
        if (closeSent) return
        closeSent = true
        for (type in arrayOf(EventMessage.MessageType.INTERSTITIAL_AD_CLOSE, EventMessage.MessageType.CLOSED)) {
            val message = EventMessage(type)
            message.additionalParam = placementId
            EventBus.getDefault().post(message)
        }
    }

    companion object {
        private const val TAG = "CymeViaActivity"
    }
}
