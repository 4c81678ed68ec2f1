package com.cymevia.general.utils;

import org.json.JSONObject;

/**
 * The app properties the server sends on init (the "data" of its answer).
 */
public class PropertiesObj {

    /** Used when the server sends no max throttle time. */
    private static final int DEFAULT_MAX_THROTTLE_TIME = 30;

    private final JSONObject mJson;

    public PropertiesObj(JSONObject json) {
        // A null object is taken as empty, so every getter then returns its default.
        mJson = json != null ? json : new JSONObject();
    }

    public boolean getShouldEnableChromeDebug() {
        // A missing or non-boolean value gives false.
        return mJson.optBoolean("chrome_debug", false);
    }

    public String getRtbBidderHtmlLink() {
        return optLink(mJson, "rtb_bidder_html_link");
    }

    public String getRtbPlayerHtmlLink() {
        return optLink(mJson, "rtb_player_html_link");
    }

    public String getInterstitialHtmlLink() {
        return optLink(mJson, "interstitial_html_link");
    }

    /**
     * The default page for a content type such as "vast" or "mraid", or null when there is none.
     */
    public String getInterstitialDefaultLinkForType(String type) {
        JSONObject links = mJson.optJSONObject("interstitial_default_links");
        // No interstitial_default_links object, or no entry for the type, gives null.
        return links != null ? optLink(links, type) : null;
    }

    public int getMaxThrottleTime() {
        // A missing or non-numeric value gives DEFAULT_MAX_THROTTLE_TIME.
        return mJson.optInt("max_throttle_time", DEFAULT_MAX_THROTTLE_TIME);
    }

    /**
     * The style part, parsed by AssetUtil after init.
     */
    public JSONObject getStyle() {
        return mJson.optJSONObject("style");
    }

    private static String optLink(JSONObject json, String key) {
        // isNull is checked first because optString turns a JSON null into the text "null"; a
        // missing key also gives null.
        return json.isNull(key) ? null : json.optString(key, null);
    }
}
