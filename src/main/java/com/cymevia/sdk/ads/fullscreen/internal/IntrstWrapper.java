/*
 * Loads and shows one fullscreen interstitial or rewarded ad, and reports its progress as EventBus
 * messages tagged with a per-instance placement id. A load either fetches a waterfall of content
 * items through ContentLogicLoader and tries them in order, or, when an RTB response was given,
 * opens the RTB player page and hands it that response. In both cases an HtmlViewWrapper loads the
 * page, and its listener callbacks move the shared mViewState through LOADING, LOADED, SHOW,
 * SHOWING and CLOSED. Failed loads feed a backoff counter that can turn away later load calls.
 * show() launches CymeViaActivity only from LOADED, and destroy() must be called to unregister
 * from EventBus.
 */
package com.cymevia.sdk.ads.fullscreen.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.cymevia.general.EventMessage;
import com.cymevia.general.WidgetType;
import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.general.structure.ContentData;
import com.cymevia.general.structure.ContentItem;
import com.cymevia.general.utils.KPLogger;
import com.cymevia.general.utils.PropertiesObj;
import com.cymevia.general.utils.SdkCookieManager;
import com.cymevia.general.utils.StorageLife;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.ads.AdType;
import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager;
import com.cymevia.sdk.ads.fullscreen.CymeViaActivity;
import com.cymevia.sdk.ads.internal.html_view.HtmlManager;
import com.cymevia.sdk.ads.internal.html_view.HtmlViewWrapper;
import com.cymevia.sdk.ads.internal.html_view.IOnHtmlWebViewInterface;
import com.cymevia.sdk.ads.internal.uniqueplacement.UniqueInterstitialListener;
import com.cymevia.sdk.ads.internal.uniqueplacement.UniquePlacementHelper;
import com.cymevia.sdk.omid.OMService;
import com.cymevia.sdk.omid.OMSessionAdapter;
import com.cymevia.sdk.server.APIManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * The view state starts as null, and load() proceeds only while it is null, so each instance runs
 * at most one real load; any later call returns at once.
 */
public class IntrstWrapper {

    protected static IntrstWrapper mInstance;
    protected static final int REQUEST_FILTER_TIMEOUT = 5 * 1000;
    /**
     * This is the application context, not the activity, so openView must add
     * FLAG_ACTIVITY_NEW_TASK to start the ad activity.
     */
    protected Context mContext;

    /**
     * The current OM measurement session, or null when none is open; safeStartOMSession opens at
     * most one, and safeFinishOMSession nulls it so a later page can open a fresh one.
     */
    private OMSessionAdapter omSessionAdapter;
    private final OMService omidService;
    /**
     * Set from the page's onAdLoaded callback and passed to the activity as the "disableBack"
     * extra.
     */
    protected boolean mBackButtonDisabled;
    /**
     * The reason for the last recorded failure; sendErrorResponse replays it when canBlockCall
     * throttles a load, and reports loadFailed while it is still null.
     */
    private LastError error;
    /**
     * Position in mContentList of the item now in the web view; loadNextInterstitial advances it
     * and onViewReady reads it.
     */
    private int mCurrentIndex;

    private ArrayList<ContentItem> mContentList = new ArrayList<>();  // list of all fsas in current waterfall

    /**
     * The default is used until an INIT_SDK event makes validateLayoutAndAssets replace it from
     * stored properties; the value goes to the waterfall request and the activity intent.
     */
    protected String mStyleId = "10";
    private UniquePlacementHelper mUniquePlacementHelper;
    protected ContentData mContentData;
    protected boolean mIsInitializationFinished = false;    //indicates that html view was initialize
    protected AdType mAdRequestType = AdType.Interstitial;
    private final APIManager apiManager;
    protected JSONObject mProperties;
    /**
     * When true, a successful load shows the ad at once instead of posting READY, onAdOpen posts
     * nothing, and a final failed waterfall item is not reported.
     */
    private boolean mIsLocal = false;
    /**
     * Upper bound, in seconds, on the backoff wait; canBlockCall refreshes it from app properties
     * on every call.
     */
    private int maxTimeToBlock = 30;    //seconds
    /**
     * Seconds since the epoch of the last recorded failure; 0 means no failure is pending.
     */
    private long lastTryRequestTimeStamp = 0;

    /**
     * Number of consecutive failed loads; it drives the exponential backoff and is cleared by
     * setPositiveResponse.
     */
    private long requestTryNum = 0;

    /**
     * An empty string selects the waterfall path and anything else the RTB path; load() calls
     * isEmpty on it, so it must not be null.
     */
    private final String mRtbResponse;

    protected HtmlViewWrapper webView;
    protected ContentLogicLoader mContentLogicLoader;
    protected InnerHelperInterface mInnerHelperInterface;
    /**
     * openView uses tryLock, so a launch attempt made while the lock is held is skipped rather
     * than waiting.
     */
    protected Lock mLaunchLock;
    private final String mInstanceId;
    /**
     * Attached to every posted EventMessage and to the activity intent, so receivers can tell
     * which instance an event belongs to.
     */
    private String uniquePlacementId;

    /**
     * The activity is used only for its application context. The constructor wires the placement
     * helper, the EventBus subscription, the inner helper and the content loader before any load
     * can run.
     */
    public IntrstWrapper(Activity activity, String instanceId, String rtbResponse, APIManager apiManager, OMService omidService) {
        this.mContext = activity.getApplicationContext();
        this.mInstanceId = instanceId;
        this.mRtbResponse = rtbResponse;
        this.apiManager = apiManager;
        this.omidService = omidService;
        mUniquePlacementHelper = new UniquePlacementHelper();
        uniquePlacementId = mUniquePlacementHelper.getUniqueId();

        // When the placement helper reports the interstitial closed, the OM session ends, the
        // state becomes CLOSED and the widget cookie storage is reset through the inner helper.
        mUniquePlacementHelper.setInternalInterstitialListener(new UniqueInterstitialListener(){
            @Override
            public void onInterstitialClose() {
                safeFinishOMSession();
                setStateClosed();
                if(mInnerHelperInterface != null) {
                    mInnerHelperInterface.onAdClose();
                }
            }
        });

        // EventBus throws if the same subscriber is registered twice, so registration is checked
        // first.
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }

        mLaunchLock = new ReentrantLock();
        mInnerHelperInterface = new InnerHelperInterface() {
            @Override
            public void onAdOpen() {
                if(!mIsLocal) {
                    sendEventToEventBus(EventMessage.MessageType.ON_AD_SHOWN);
                }
            }

            @Override
            public void onAdClose() {
                // Each close clears the WIDGET-lifetime cookie storage of the widget type that
                // matches the current request type.
                if(mAdRequestType == AdType.Rewarded){
                    SdkCookieManager.resetStorage(mContext, WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue(), StorageLife.WIDGET);
                } else {
                    SdkCookieManager.resetStorage(mContext, WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue(), StorageLife.WIDGET);
                }
            }
        };

        mContentLogicLoader = new ContentLogicLoader(apiManager, new ContentLogicLoader.IOnContentDataReadyCallback() {
            @Override
            public void onDataReady(ContentData preparedData) {
                // Runs when the waterfall arrives; the list is rebuilt from the new data. If it
                // holds no items, nothing further happens here and the state stays LOADING.
                mContentData = preparedData;

                mContentList = new ArrayList<>();

                mContentList.addAll(mContentData.getContentDataItems());

                if(mContentList.size() > 0){
                    //Any interstitial from waterfall
                    mCurrentIndex = 0;

                    ContentItem currentItem = mContentList.get(mCurrentIndex);
                    // The URL is chosen in order: the item's own URL, then the default for its
                    // HTML type, then the app-wide interstitial link.
                    String htmlUrl = getUrlFromContent(currentItem);

                    PropertiesObj properties = ServerConfigStorage.getInstance().loadAppProperties();
                    if(htmlUrl == null && properties != null){
                        htmlUrl = properties.getInterstitialHtmlLink();
                    }

                    // If neither the item, its type default nor the app-wide link gives a URL, the
                    // load fails as a bad response.
                    if(htmlUrl == null){
                        onLoadFailed(new KPError(KPError.Type.loadFailedBadResponse));
                    } else if(!prepareWebViewWithLink(htmlUrl)){
                        onLoadFailed(new KPError(KPError.Type.loadFailedWebViewInit));
                    }
                }
            }

            @Override
            public void onLoadContentFailed(KPError error) {
                // Recording the failure raises the backoff count before LOAD_FAILED is posted and
                // the state is closed.
                setNegativeResponse(LastError.LOAD_FAILED);
                sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, error);
                setStateClosed();
            }

            @Override
            public void onNoContentOffers() {
                // Recorded as NO_OFFERS, so a throttled retry later replays it as a noOffer error.
                setNegativeResponse(LastError.NO_OFFERS);
                sendEventToEventBusWithError(EventMessage.MessageType.NO_OFFERS, new KPError(KPError.Type.noOffer));
                setStateClosed();
            }
        });
    }


    public interface InnerHelperInterface {
        void onAdOpen();

        void onAdClose();
    }

    /**
     * The timeout flag travels with CLOSE_FULL_SCREEN_AD; it is true only when called from
     * onShowFailed.
     */
    private void closeFullScreenAd(boolean timeout) {
        safeFinishOMSession();
        setStateClosed();
        sendEventToEventBus(EventMessage.MessageType.CLOSE_FULL_SCREEN_AD, timeout);
    }

    /**
     * Replaces webView with a fresh default interstitial view bound to this placement id;
     * prepareWebViewWithLink relies on it leaving webView non-null.
     */
    protected void generateHtmlView() {
        webView = HtmlManager.initIntrstDefaultHtmlView(mContext, uniquePlacementId, apiManager);
    }

    /**
     * Returns the item's own HTML URL, or, when that is null and app properties exist, the stored
     * default link for the item's HTML type. For example, an MRAID item without a URL gets
     * getInterstitialDefaultLinkForType("mraid"). An HTML type outside the five cases, or any
     * exception, yields null.
     */
    private String getUrlFromContent(ContentItem currentItem){
        String htmlUrl = null;
        try {
            PropertiesObj properties = ServerConfigStorage.getInstance().loadAppProperties();

            htmlUrl = currentItem.getHTMLUrl();
            if(htmlUrl == null && properties != null){
                String type = null;
                switch (currentItem.getHtmlType()){
                    case VAST:
                        type = "vast";
                        break;
                    case MRAID:
                        type = "mraid";
                        break;
                    case DOUBLE_CLICK:
                        type = "double_click";
                        break;
                    case SUPER_AWESOME:
                        type = "super_awesome";
                        break;
                    case JAVASCRIPT:
                        type = "javascript";
                        break;
                }

                if (type != null){
                    htmlUrl = properties.getInterstitialDefaultLinkForType(type);
                }
            }

        } catch (Exception ignored){}

        return htmlUrl;
    }

    /**
     * True while items remain after the current one: with 3 items, index 1 gives 1 < 2, true;
     * index 2 gives 2 < 2, false.
     */
    private boolean hasAnotherInterstitial(){
        if(mCurrentIndex < mContentList.size()-1){
            return true;
        } else
            return false;
    }

    public boolean isInterstitialClosed(){
        return isStateClosed();
    }

    public boolean isInterstitialLoaded(){
        return isStateLoaded();
    }

    public boolean isInterstitialLoading(){
        return isStateLoading();
    }

    public boolean isInterstitialShowing(){
        return isStateShowing();
    }

    public boolean isInterstitialShowRequested(){
        return isStateShow();
    }

    public AdType getAdType(){
        return mAdRequestType;
    }

    /**
     * Before the first load mViewState is null, so this and the other state checks all return
     * false.
     */
    private boolean isStateClosed(){
        return mViewState == VIEW_STATE.CLOSED;
    }

    /**
     * The loading and loaded checks also log their result on every call.
     */
    private boolean isStateLoading(){
        if(mViewState == VIEW_STATE.LOADING){
            KPLogger.w("FullScreenAdManager", "isStateLoading = true");
            return true;
        }else{
            KPLogger.w("FullScreenAdManager", "isStateLoading = false");
            return false;
        }

    }

    private boolean isStateLoaded(){
        if(mViewState == VIEW_STATE.LOADED){
            KPLogger.w("FullScreenAdManager", "isStateLoaded = true");
            return true;
        }else{
            KPLogger.w("FullScreenAdManager", "isStateLoaded = false");
            return false;
        }

    }

    private boolean isStateShow(){
        return mViewState == VIEW_STATE.SHOW;
    }

    private boolean isStateShowing(){
        return mViewState == VIEW_STATE.SHOWING;
    }

    /**
     * Without app properties there is no player page, and the load fails.
     */
    private synchronized void loadFromRtbResponse(){
        PropertiesObj properties = ServerConfigStorage.getInstance().loadAppProperties();
        if(properties == null){
            onLoadFailed(new KPError(KPError.Type.loadFailed));
            return;
        }
        // Only the player page is loaded here; the RTB response itself is handed to the page
        // later, in onViewReady.
        String htmlUrl = properties.getRtbPlayerHtmlLink();
        if(!prepareWebViewWithLink(htmlUrl)){
            onLoadFailed(new KPError(KPError.Type.loadFailedWebViewInit));
        }
    }

    /**
     * The caller must have checked hasAnotherInterstitial(), otherwise get() throws. If no URL can
     * be resolved for the next item, the load fails as a bad response.
     */
    private void loadNextInterstitial(){
        mCurrentIndex ++;

        // The item is read after the increment, so the first retry uses index 1.
        ContentItem currentItem = mContentList.get(mCurrentIndex);
        String htmlUrl = getUrlFromContent(currentItem);

        PropertiesObj properties = ServerConfigStorage.getInstance().loadAppProperties();
        if(htmlUrl == null && properties != null){
            htmlUrl = properties.getInterstitialHtmlLink();
        }

        if(htmlUrl == null){
            onLoadFailed(new KPError(KPError.Type.loadFailedBadResponse));
        } else if(!prepareWebViewWithLink(htmlUrl)){
            onLoadFailed(new KPError(KPError.Type.loadFailedWebViewInit));
        }

    }

    /**
     * The call is ignored once any state has been set, or when the backoff throttle blocks it; in
     * the throttled case the error event arrives later through sendErrorResponse.
     */
    public synchronized void load(AdType type){
        if(mViewState != null){
            return;
        }

        if(canBlockCall()){
            return;
        }

        mAdRequestType = type;
        // The state is set before the request is started, so a failure reported synchronously
        // is not overwritten with LOADING.
        setStateLoading();

        // The waterfall requests differ by widget type and by the third argument, "0" for
        // interstitial and "1" for rewarded.
        if(mRtbResponse.isEmpty()) {
            if (mAdRequestType == AdType.Interstitial) {
                //Ads.load.Interstitial
                mContentLogicLoader.loadWaterfall(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue(), mStyleId, "0");
            } else {
                //Rewarded
                mContentLogicLoader.loadWaterfall(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue(), mStyleId, "1");
            }
            // The index is reset after the request is started; onDataReady also sets it to 0 when
            // data arrives.
            mCurrentIndex = 0;
        } else {
            loadFromRtbResponse();
        }
    }

    /**
     * Builds the web view and its listener only when there is none or it failed to initialize;
     * otherwise the existing view and listener are reused. It returns the view's initialized flag
     * as read after loadHtml.
     */
    private synchronized boolean prepareWebViewWithLink(String htmlLink){
        if(webView == null || !webView.webViewInitialized){
            generateHtmlView();
            webView.setHtmlWebViewListener(new IOnHtmlWebViewInterface() {
                @Override
                public void onAdLoaded(boolean disableBack) {
                    // The page decides whether back is disabled; the flag is read later by
                    // openView.
                    mBackButtonDisabled = disableBack;
                    setStateLoaded();

                    // A success clears the backoff counters; a local request skips READY and shows
                    // straight away.
                    if(!mIsLocal) {
                        setPositiveResponse();
                        sendEventToEventBus(EventMessage.MessageType.READY);
                    }
                    else {
                        show();
                    }

                    if(mAdRequestType == AdType.Rewarded){
                        webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue());
                    } else {
                        webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue());
                    }

                }

                @Override
                public void onViewReady() {
                    super.onViewReady();
                    // The waterfall path sends the current item's JSON plus the key map to the
                    // page, and the guard skips this when the index is past the list; the RTB path
                    // sends the raw response.
                    if(mRtbResponse.isEmpty()) {
                        if(mContentList.size() > mCurrentIndex){
                            ContentItem itemData = mContentList.get(mCurrentIndex);
                            HashMap<String, Integer> map = mContentData.getKeysMap();
                            String content = itemData.getJSONitem().toString();
                            String keys = new JSONObject(map).toString();
                            webView.loadContent(keys, content);
                        }
                    } else {
                        webView.loadFromRtb(mRtbResponse);
                    }
                    mIsInitializationFinished = true;
                }

                @Override
                public void onAdFailedToLoad(KPError error) {
                    // The OM session is finished before the next item is tried, so the next page
                    // can open its own session.
                    safeFinishOMSession();
                    if(hasAnotherInterstitial()){
                        loadNextInterstitial();
                    } else {
                        // For a local request with no items left, no failure is reported and the
                        // state stays LOADING.
                        if(!mIsLocal) {
                            onLoadFailed(error);
                        }
                    }

                    if(mAdRequestType == AdType.Rewarded){
                        webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue());
                    } else {
                        webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue());
                    }
                }

                @Override
                public void onAdFailedToStart(int statusCode, String message) {
                    // A start failure is reported as failed-to-show, and the ad is then closed
                    // with the timeout flag set.
                    onShowFailed(new KPError(statusCode, message));
                }

                @Override
                public void onAdStarted() {
                    sendEventToEventBus(EventMessage.MessageType.ON_AD_SHOWN);
                }

                @Override
                public void onAdImpression() {
                    sendEventToEventBus(EventMessage.MessageType.ON_AD_IMPRESSION);
                }

                @Override
                public void onRewarded() {
                    super.onRewarded();
                    sendEventToEventBus(EventMessage.MessageType.REWARDED);
                }

                @Override
                public void onErrorReceived(String message) {
                    // The same page error is handled by state: it closes a showing ad, fails a
                    // pending show, fails a load in progress, and otherwise posts ERROR_RECEIVED
                    // and closes.
                    if (isStateShowing()) {
                        this.onClose();
                    } else if (isStateShow()) {
                        onShowFailed(new KPError(KPError.SHOW_ERROR, message));
                    } else if (isStateLoading()) {
                        safeFinishOMSession();
                        onLoadFailed(new KPError(KPError.LOAD_ERROR, message));
                    } else {
                        sendEventToEventBusWithError(EventMessage.MessageType.ERROR_RECEIVED, new KPError(KPError.LOAD_ERROR, message));
                        safeFinishOMSession();
                        setStateClosed();
                    }
                }

                @Override
                public void onClose() {
                    closeFullScreenAd(false);
                }

                @Override
                public void onHtmlFinishedLoading() {
                    // The OM session starts once the HTML has finished loading; safeStartOMSession
                    // does nothing if a session already exists.
                    safeStartOMSession();
                    super.onHtmlFinishedLoading();
                }
            });
        }

        // The widget type is set before every loadHtml, so a reused view also matches the current
        // request type.
        if(mAdRequestType == AdType.Rewarded){
            webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL_REWARDED.getStringValue());
        } else {
            webView.setWidgetType(WidgetType.WIDGET_TYPE_INTERSTITIAL.getStringValue());
        }
        webView.loadHtml(htmlLink);

        return webView.webViewInitialized;
    }

    /**
     * Runs on INIT_SDK. Missing properties count as a failure for the backoff and post LOAD_FAILED
     * without an error object.
     */
    private void validateLayoutAndAssets(){
        mProperties = ServerConfigStorage.getInstance().loadProperties(FullScreenAdManager.TAG);
        if(mProperties != null){
            mStyleId = mProperties.optString("style_id");
        } else {
            setNegativeResponse(LastError.LOAD_FAILED);
            sendEventToEventBus(EventMessage.MessageType.LOAD_FAILED);
        }
    }

    /**
     * EventBus subscriber; only INIT_SDK messages are handled, all others are ignored.
     */
    @Subscribe
    public void onHandleEvent(EventMessage message) {
        if (message.getMessageType() == EventMessage.MessageType.INIT_SDK) {
            validateLayoutAndAssets();
        }
    }

    /**
     * The normal path is LOADING, LOADED, SHOW (show requested), SHOWING (activity started), then
     * CLOSED; failures jump straight to CLOSED.
     */
    public enum VIEW_STATE {
        CLOSED, LOADING, LOADED, SHOW, SHOWING
    }

    private VIEW_STATE mViewState;

    private void setStateClosed() {
        KPLogger.w("FullScreenAdManager", "setStateClosed");
        mViewState = VIEW_STATE.CLOSED;
    }

    private void setStateLoading() {
        KPLogger.w("FullScreenAdManager", "setStateLoading");
        mViewState = VIEW_STATE.LOADING;
    }

    private void setStateLoaded() {
        KPLogger.w(FullScreenAdManager.TAG, "setStateLoaded");
        mViewState = VIEW_STATE.LOADED;
    }

    private void setStateShow() {
        KPLogger.w("FullScreenAdManager", "setStateShow");
        mViewState = VIEW_STATE.SHOW;
    }

    private void setStateShowing() {
        KPLogger.w("FullScreenAdManager", "setStateShowing");
        mViewState = VIEW_STATE.SHOWING;
    }

    /**
     * Exponential backoff after failures: the wait is 2^requestTryNum seconds, capped at
     * maxTimeToBlock. For example, after 3 failures the wait is 8 s, so a load 5 s after the last
     * failure is blocked; after 5 failures 32 is capped to 30. A cap of 0 or less turns throttling
     * off, and an exception clears both counters.
     */
    private synchronized boolean canBlockCall() {
        maxTimeToBlock = getMaxThrottleTime();
        if(maxTimeToBlock > 0) {
            try {
                if (requestTryNum == 0 || lastTryRequestTimeStamp == 0) {
                    KPLogger.w("not blocking waterfall");
                    return false;
                }

                long delta = getTimeStamp() - this.lastTryRequestTimeStamp;
                long timeToWait = (long) Math.pow(2.0D, requestTryNum);
                timeToWait = timeToWait > maxTimeToBlock ? maxTimeToBlock : timeToWait;

                if (delta < timeToWait) {
                    sendErrorResponse(error);
                    return true;
                }

            } catch (Exception e) {
                this.requestTryNum = 0;
                this.lastTryRequestTimeStamp = 0;
                KPLogger.w(e.toString());
            }

            return false;
        } else {
            return false;
        }
    }

    private void sendErrorResponse(LastError error) {
        // The replayed error is posted after 500 ms through a Handler bound to the calling
        // thread's Looper, so the caller needs a Looper. Both reasons are posted as LOAD_FAILED
        // and differ only in the KPError type.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    switch (error) {
                        case LOAD_FAILED:
                            sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, new KPError(KPError.Type.loadFailed));
                            KPLogger.w("blocking waterfall LOAD_FAILED try = " + requestTryNum );
                            break;
                        case NO_OFFERS:
                            sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, new KPError(KPError.Type.noOffer));
                            KPLogger.w("blocking waterfall NO_OFFERS try = " + requestTryNum);
                            break;
                    }
                } else{
                    sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, new KPError(KPError.Type.loadFailed));
                    KPLogger.w("blocking waterfall LOAD_FAILED try = " + requestTryNum);
                }
            }
        }, 500);
    }

    /**
     * Falls back to 30 seconds when there is no context or no stored app properties.
     */
    private int getMaxThrottleTime() {
        if( this.mContext == null){
            return 30;
        }

        PropertiesObj properties = ServerConfigStorage.getInstance().loadAppProperties();
        if(properties != null) {
            return properties.getMaxThrottleTime();
        } else {
            return 30;
        }
    }

    /**
     * Whole seconds, so the backoff delta and wait in canBlockCall are compared in the same unit.
     */
    private long getTimeStamp() {
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * Each failure adds one try and moves the timestamp to now, so the next allowed load is pushed
     * further out.
     */
    private synchronized void setNegativeResponse(LastError error) {
        this.requestTryNum++;
        this.lastTryRequestTimeStamp = getTimeStamp();
        this.error = error;
    }

    private void onLoadFailed(KPError error) {
        setNegativeResponse(LastError.LOAD_FAILED);
        sendEventToEventBusWithError(EventMessage.MessageType.LOAD_FAILED, error);
        setStateClosed();
    }

    /**
     * Show failures close the ad with the timeout flag true and do not touch the backoff counters.
     */
    private void onShowFailed(KPError error) {
        sendEventToEventBusWithError(EventMessage.MessageType.ON_AD_FAILED_TO_SHOW, error);
        closeFullScreenAd(true);
    }

    private synchronized void setPositiveResponse() {
        this.requestTryNum = 0;
        this.lastTryRequestTimeStamp = 0;
    }

    public InnerHelperInterface getHelperInterface(){
        return mInnerHelperInterface;
    }

    private enum LastError {
        LOAD_FAILED,
        NO_OFFERS
    }

    /**
     * The activity receives the style, the placement id (so it can reach this instance's helper)
     * and the back flag. The state becomes SHOWING only after startActivity returns; a launch
     * exception closes the ad and posts ON_AD_FAILED_TO_SHOW.
     */
    protected synchronized void openView(){

        if(mLaunchLock.tryLock()) {
            try {
                Intent interstitialIntent = new Intent(mContext, CymeViaActivity.class);
                interstitialIntent.putExtra("styleId", mStyleId);
                interstitialIntent.putExtra("unique_placement_id_key", uniquePlacementId);
                interstitialIntent.putExtra("disableBack", mBackButtonDisabled);
                interstitialIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                mContext.startActivity(interstitialIntent);

                setStateShowing();

            } catch (Exception e) {
                Log.e("FullScreenAdManager", e.getMessage());
                setStateClosed();
                sendEventToEventBusWithError(EventMessage.MessageType.ON_AD_FAILED_TO_SHOW, new KPError(KPError.SHOW_ERROR, "Failed to launch activity"));
            } finally {
                mLaunchLock.unlock();
            }
        }

    }

    public void setAdType(AdType adType){
        this.mAdRequestType = adType;
    }

    public UniquePlacementHelper getPlacementHelper(){
        return mUniquePlacementHelper;
    }

    public void setIsLocalRequest(boolean isLocal){
        this.mIsLocal = isLocal;
    }

    public boolean getIsLocal(){
        return mIsLocal;
    }

    /**
     * Stops EventBus delivery and destroys the placement helper; afterwards getPlacementHelper
     * returns null.
     */
    public void destroy(){
        EventBus.getDefault().unregister(this);

        mUniquePlacementHelper.destroy();
        mUniquePlacementHelper = null;
    }

    /**
     * Only a LOADED ad can be shown. A call while the ad is being shown or on screen is ignored;
     * any other call fails with "not loaded".
     */
    public synchronized void show(){
        // Repeated taps while a show is pending or on screen are dropped.
        if (isStateShow() || isStateShowing()) { //double push problem
            return;
        }
        if (isStateLoaded()) {
            setStateShow();

            openView();
        } else {
            // A show that is not loaded goes through closeFullScreenAd, so the state becomes
            // CLOSED and later load() calls on this instance are ignored.
            onShowFailed(new KPError(KPError.SHOW_ERROR, "Interstitial Ad is not loaded"));
            KPLogger.w("FullScreenAdManager", "Interstitial Ad is not loaded! Please call loadAd() first.");
        }
    }

    private void sendEventToEventBus(EventMessage.MessageType messageType) {
        this.sendEventToEventBus(messageType, false);
    }

    /**
     * The placement id goes in the additional parameter and the timeout flag in the message flag;
     * the one-argument overload passes false.
     */
    private void sendEventToEventBus(EventMessage.MessageType messageType, boolean timeout) {
        EventMessage message = new EventMessage(messageType);
        message.setAdditionalParam(uniquePlacementId);
        message.setFlag(timeout);
        EventBus.getDefault().post(message);
    }

    private void sendEventToEventBusWithError(EventMessage.MessageType messageType, KPError error){
        EventMessage message = new EventMessage(messageType);
        message.setAdditionalParam(uniquePlacementId);
        message.setError(error);
        EventBus.getDefault().post(message);
    }

    /**
     * createSession may return null; then no session runs, and the next call tries to create one
     * again.
     */
    private void safeStartOMSession(){
        KPLogger.d(FullScreenAdManager.TAG, "startOMSession");

        if (omSessionAdapter != null) {
            return;
        }
        omSessionAdapter = omidService.createSession(webView.mWebView);
        if (omSessionAdapter != null) {
            omSessionAdapter.start();
        }
    }

    /**
     * The adapter is cleared after finish, so calling this twice is harmless and a later start
     * opens a new session.
     */
    private void safeFinishOMSession() {
        KPLogger.d(FullScreenAdManager.TAG, "startOMSession");

        if (omSessionAdapter != null) {
            omSessionAdapter.finish();
            omSessionAdapter = null;
        }
    }
}
