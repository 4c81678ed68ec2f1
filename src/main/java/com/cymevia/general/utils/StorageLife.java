package com.cymevia.general.utils;

/**
 * How long the ad pages' stored state lives: the SDK session, or one widget's ad.
 */
public enum StorageLife {
    /**
     * Reset at each SDK init.
     */
    SESSION,
    /**
     * Reset when a widget's ad closes, as KPBannerView.close does.
     */
    WIDGET
}
