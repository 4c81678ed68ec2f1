package com.cymevia.sdk.omid

import android.webkit.WebView
import com.cymevia.general.utils.KPLogger
import com.iab.omid.library.dorlebex.Omid
import com.iab.omid.library.dorlebex.adsession.AdSession
import com.iab.omid.library.dorlebex.adsession.AdSessionConfiguration
import com.iab.omid.library.dorlebex.adsession.AdSessionContext
import com.iab.omid.library.dorlebex.adsession.Owner
import com.iab.omid.library.dorlebex.adsession.Partner

/**
 * Open Measurement for the ad pages, in the name of the integrating partner.
 */
open class OMService(private val partnerName: String, private val partnerVersion: String) {

    /**
     * A session measuring the page in the web view, or null when none can be made.
     */
    fun createSession(webView: WebView?): OMSessionAdapter? {
        // With no web view there is no session: null, not an exception.
        if (webView == null) return null
        return try {
            // Activation runs only when not yet active, with the application context so no
            // activity is held by it.
            if (!Omid.isActive()) Omid.activate(webView.context.applicationContext)
            val partner = Partner.createPartner(partnerName, partnerVersion)
            val context = AdSessionContext.createHtmlAdSessionContext(partner, webView, null, "")
            // The page's JavaScript reports impressions; media events have no owner.
            val configuration = AdSessionConfiguration.createAdSessionConfiguration(Owner.JAVASCRIPT, Owner.NONE, false)
            val session = AdSession.createAdSession(configuration, context)
            session.registerAdView(webView)
            OMSessionAdapter(session)
        } catch (e: Exception) {
            KPLogger.e("OMService", "Error when trying to create an OM session: ${e.message}")
            null
        }
    }
}
