/*
 * Stand-in for IAB's Open Measurement SDK (see Omid.java): one measured ad session. It tells the
 * ad's page when the session starts and finishes, through the page's JavaScript.
 */
package com.iab.omid.library.dorlebex.adsession;

import android.view.View;
import android.webkit.WebView;

import com.iab.omid.library.dorlebex.Omid;

import java.util.UUID;

public final class AdSession {

    private final String adSessionId = UUID.randomUUID().toString();
    private final AdSessionContext context;
    private View adView;
    private boolean started;
    private boolean finished;

    private AdSession(AdSessionContext context) {
        this.context = context;
    }

    public static AdSession createAdSession(AdSessionConfiguration configuration, AdSessionContext context) {
        if (!Omid.isActive()) {
            throw new IllegalStateException("Method called before OM SDK activation");
        }
        if (configuration == null || context == null) {
            throw new IllegalArgumentException("Configuration and context are required");
        }
        return new AdSession(context);
    }

    public void registerAdView(View adView) {
        if (!finished) {
            this.adView = adView;
        }
    }

    public void start() {
        if (started || finished || adView == null) {
            return;
        }
        started = true;
        notifyPage("start");
    }

    public void finish() {
        if (finished) {
            return;
        }
        finished = true;
        if (started) {
            notifyPage("finish");
        }
        adView = null;
    }

    public String getAdSessionId() {
        return adSessionId;
    }

    private void notifyPage(String event) {
        WebView webView = context.webView;
        webView.evaluateJavascript("omidSession." + event + "('" + adSessionId + "')", null);
    }
}
