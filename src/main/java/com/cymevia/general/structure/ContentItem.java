package com.cymevia.general.structure;

import org.json.JSONArray;

import java.util.Map;

/**
 * One waterfall item: an array whose fields are found through the waterfall's keys map.
 */
public class ContentItem {

    public enum HtmlType {
        VAST, MRAID, DOUBLE_CLICK, SUPER_AWESOME, JAVASCRIPT
    }

    private final JSONArray mItem;
    private final Map<String, Integer> mKeysMap;

    public ContentItem(JSONArray item, Map<String, Integer> keysMap) {
        mItem = item;
        mKeysMap = keysMap;
    }

    /**
     * The item's own page, or null when it has none.
     */
    public String getHTMLUrl() {
        return getField("html_url");
    }

    /**
     * The content type, or null when it is missing or unknown.
     */
    public HtmlType getHtmlType() {
        String type = getField("html_type");
        if (type == null) {
            return null;
        }
        try {
            // Locale.ROOT keeps upper-casing independent of the device language: "mraid" becomes
            // MRAID and "double_click" becomes DOUBLE_CLICK.
            return HtmlType.valueOf(type.toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public JSONArray getJSONitem() {
        return mItem;
    }

    private String getField(String name) {
        Integer index = mKeysMap.get(name);
        // An index missing from the map, a JSON null, or an index past the end of the array all
        // give null.
        if (index == null || mItem.isNull(index)) {
            return null;
        }
        // A number in the item comes back as its string form.
        return mItem.optString(index, null);
    }
}
