package com.cymevia.sdk.ads.fullscreen.internal;

import com.cymevia.general.structure.ContentData;
import com.cymevia.sdk.KPError;
import com.cymevia.sdk.server.APIManager;
import com.cymevia.sdk.server.APIResultCallback;
import com.cymevia.sdk.server.ResultData;

/**
 * Requests a widget's waterfall and tells whether it holds offers.
 */
public class ContentLogicLoader {

    public interface IOnContentDataReadyCallback {
        void onDataReady(ContentData preparedData);

        void onNoContentOffers();

        void onLoadContentFailed(KPError error);
    }

    private final APIManager mApiManager;
    private final IOnContentDataReadyCallback mCallback;

    public ContentLogicLoader(APIManager apiManager, IOnContentDataReadyCallback callback) {
        mApiManager = apiManager;
        mCallback = callback;
    }

    /**
     * An answer with items goes to onDataReady, an empty one (the server's 204 included) to
     * onNoContentOffers, and a failed request to onLoadContentFailed with its response code.
     */
    public void loadWaterfall(String widgetType, String styleId, String rewarded) {
        // styleId comes before widgetType here, unlike in this method's parameters.
        mApiManager.loadWaterfall(styleId, widgetType, rewarded, new APIResultCallback<ContentData>() {
            @Override
            public void onServerResult(ResultData<?> resultData) {
                Object data = resultData.getData();
                // A null result, a result of another type, and an empty list all go to
                // onNoContentOffers. onDataReady always gets at least one item.
                if (data instanceof ContentData && !((ContentData) data).getContentDataItems().isEmpty()) {
                    mCallback.onDataReady((ContentData) data);
                } else {
                    mCallback.onNoContentOffers();
                }
            }

            @Override
            public void onFailed(int errorCode) {
                // Only the code is kept, for example "Load failed, server response: 500".
                mCallback.onLoadContentFailed(new KPError(KPError.LOAD_ERROR, "Load failed, server response: " + errorCode));
            }
        });
    }
}
