package com.cymevia.general;

/**
 * The widget types the server knows, with the value sent for each.
 */
public enum WidgetType {
    WIDGET_TYPE_INTERSTITIAL("interstitial"),
    WIDGET_TYPE_INTERSTITIAL_REWARDED("rewarded"),
    WIDGET_TYPE_BANNER("banner");

    /**
     * The value sent to the server; renaming a constant doesn't change it.
     */
    private final String mStringValue;

    WidgetType(String stringValue) {
        mStringValue = stringValue;
    }

    public String getStringValue() {
        return mStringValue;
    }
}
