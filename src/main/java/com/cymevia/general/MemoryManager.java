package com.cymevia.general;

import android.app.Activity;

import com.cymevia.general.utils.KPLogger;
import com.cymevia.sdk.ads.fullscreen.KPFullScreenAdLoader;
import com.cymevia.sdk.rtb.KPBidLoader;

import java.util.List;

/**
 * Releases what the SDK's loaders hold for an activity once it is destroyed, and starts a new bid
 * session with each SDK session.
 */
public class MemoryManager {

    private final String TAG = MemoryManager.class.getSimpleName();

    private final List<KPFullScreenAdLoader> mAdLoaders;
    private final KPBidLoader mBidLoader;

    public MemoryManager(List<KPFullScreenAdLoader> adLoaders, KPBidLoader bidLoader) {
        // The list is kept as given, not copied, so loaders added to it later are released as
        // well.
        mAdLoaders = adLoaders;
        mBidLoader = bidLoader;
    }

    /**
     * Destroys the full-screen ads and clears the bids that the activity created.
     */
    public void onActivityDestroyed(Activity activity) {
        // The activity is identified by its hashCode; every ad loader and the bid loader get the
        // same id.
        int contextId = activity.hashCode();
        KPLogger.d(TAG, "onActivityDestroyed " + activity.getClass().getSimpleName());
        for (KPFullScreenAdLoader adLoader : mAdLoaders) {
            adLoader.releaseAds(contextId);
        }
        mBidLoader.clearBidSessions(contextId);
    }

    /**
     * Called with each new SDK session.
     */
    public void resetSession() {
        mBidLoader.resetSession();
    }
}
