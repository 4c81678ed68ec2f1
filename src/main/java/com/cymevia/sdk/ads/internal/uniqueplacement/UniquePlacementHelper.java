/*
 * Routes EventBus events for one ad placement to that placement's listeners. An event matches only
 * when its additional param equals this helper's unique id. The constructor subscribes to the
 * default EventBus, and destroy unsubscribes and drops all listeners. For each matching event, the
 * internal listener is notified first, then every interstitial listener, then every rewarded
 * listener.
 */
package com.cymevia.sdk.ads.internal.uniqueplacement;

import android.text.TextUtils;

import com.cymevia.general.EventMessage;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class UniquePlacementHelper {

    /**
     * Its id is the filter key that onHandleEvent compares against each event's additional param.
     */
    private UniquePlacementId mUniquePlacementId;
    // Copy-on-write, so a listener may destroy this helper or set listeners from its callback.
    private final List<FullScreenAdManager.IOnInterstitialEventListener> interstitialListeners = new CopyOnWriteArrayList<>();
    private final List<FullScreenAdManager.IOnInterstitialRewardedEventListener> rewardedListeners = new CopyOnWriteArrayList<>();
    private UniqueInterstitialListener mUniqueInterstitialListener;

    public UniquePlacementHelper() {
        mUniquePlacementId = new UniquePlacementId();
        if(!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * After this call no events reach any listener, because both the subscription and all listener
     * references are gone.
     */
    public void destroy() {
        EventBus.getDefault().unregister(this);
        rewardedListeners.clear();
        interstitialListeners.clear();
        mUniqueInterstitialListener = null;
    }

    public String getUniqueId() {
        return mUniquePlacementId.getId();
    }

    @Subscribe
    public void onHandleEvent(EventMessage msg) {
        String additionalParam = msg.getAdditionalParam();
        // A null or empty param never matches, so untagged events are ignored.
        if(!TextUtils.isEmpty(additionalParam) && additionalParam.equals(mUniquePlacementId.getId())) {

            // INTERSTITIAL_AD_CLOSE goes only to the internal listener, while external listeners
            // react to CLOSED instead.
            if(mUniqueInterstitialListener != null) {
                switch(msg.getMessageType()) {
                    case INTERSTITIAL_AD_CLOSE:
                        mUniqueInterstitialListener.onInterstitialClose();
                        break;
                }
            }

            for(FullScreenAdManager.IOnInterstitialEventListener listener : interstitialListeners) {
                switch(msg.getMessageType()) {
                    case READY:
                        listener.onAdLoaded();
                        break;
                    case LOAD_FAILED:
                        listener.onFailedToLoad(msg.getError());
                        break;
                    case NO_OFFERS:
                        // NO_OFFERS carries no error of its own, so it is reported as a load
                        // failure with a newly built noOffer error.
                        listener.onFailedToLoad(new KPError(KPError.Type.noOffer));
                        break;
                    case ERROR_RECEIVED:
                        listener.onErrorReceived(msg.getError());
                        break;
                    case ON_AD_SHOWN:
                        listener.onAdShown();
                        break;
                    case ON_AD_FAILED_TO_SHOW:
                        listener.onAdFailedToShow(msg.getError());
                        break;
                    case ON_AD_IMPRESSION:
                        listener.onAdImpression();
                        break;
                    case CLOSED:
                        listener.onClosed();
                        break;
                }
            }

            for(FullScreenAdManager.IOnInterstitialRewardedEventListener listener : rewardedListeners) {
                switch(msg.getMessageType()) {
                    case REWARDED:
                        listener.onRewardReceived();
                        break;
                }
            }
        }
    }

    /**
     * Returns a snapshot of the listeners taken before any change, which lets the caller restore
     * them later. For example, with [A] registered, adding B with resetPrevious true returns [A]
     * and leaves [B]. A null or already present listener changes nothing, and resetPrevious is
     * ignored in that case.
     */
    public List<FullScreenAdManager.IOnInterstitialEventListener> setExternalInterstitialListener(FullScreenAdManager.IOnInterstitialEventListener listener, boolean resetPrevious) {
        final ArrayList<FullScreenAdManager.IOnInterstitialEventListener> listCopy = new ArrayList<>(interstitialListeners);

        if(listener != null && !interstitialListeners.contains(listener)) {
            if(resetPrevious) {
                interstitialListeners.clear();
            }
            interstitialListeners.add(listener);
        }

        return listCopy;
    }

    /**
     * Rewarded listeners are only ever added here, never reset; null and duplicates are skipped.
     */
    public void setExternalRewardedListener(FullScreenAdManager.IOnInterstitialRewardedEventListener listener) {
        if(listener != null && !rewardedListeners.contains(listener)) {
            rewardedListeners.add(listener);
        }
    }

    /**
     * Replaces any previous internal listener; passing null stops the close callbacks.
     */
    public void setInternalInterstitialListener(UniqueInterstitialListener listener) {
        this.mUniqueInterstitialListener = listener;
    }
}
