/*
 * Stand-in for IAB's Open Measurement SDK (see Omid.java): an HTML ad's session context.
 */
package com.iab.omid.library.dorlebex.adsession;

import android.webkit.WebView;

public final class AdSessionContext {

    final WebView webView;

    private AdSessionContext(WebView webView) {
        this.webView = webView;
    }

    public static AdSessionContext createHtmlAdSessionContext(Partner partner, WebView webView, String contentUrl, String customReferenceData) {
        if (partner == null || webView == null) {
            throw new IllegalArgumentException("Partner and web view are required");
        }
        // The content URL and custom reference data are dropped here, unlike the real context,
        // which keeps them.
        return new AdSessionContext(webView);
    }
}
