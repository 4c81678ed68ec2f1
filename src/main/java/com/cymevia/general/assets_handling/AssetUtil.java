package com.cymevia.general.assets_handling;

import android.content.Context;

import com.cymevia.general.EventMessage;
import com.cymevia.general.database.ServerConfigStorage;
import com.cymevia.general.utils.KPAsyncTask;
import com.cymevia.general.utils.PropertiesObj;
import com.cymevia.sdk.ads.fullscreen.FullScreenAdManager;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

/**
 * Parses the assets the server describes in the app properties.
 */
public class AssetUtil {

    public interface OnStyleParsedListener {
        void onStyleParsed(boolean success);
    }

    /**
     * Off the main thread, takes the style out of the stored app properties and keeps it for the
     * full-screen ads; then, on the main thread, posts INIT_SDK and calls back. A style without
     * a style id fails.
     */
    public static void parseStyleAsync(Context context, final OnStyleParsedListener listener) {
        // If doInBackground throws, KPAsyncTask only logs the error, and the listener is never
        // called.
        new KPAsyncTask<Boolean>() {
            @Override
            protected Boolean doInBackground() {
                PropertiesObj properties = ServerConfigStorage.getInstance().loadAppProperties();
                JSONObject style = properties != null ? properties.getStyle() : null;
                // No stored properties, no style, or a style without style_id all give false, and
                // nothing is stored.
                if (style == null || !style.has("style_id")) {
                    return false;
                }
                // A later parse replaces the style stored under this tag.
                ServerConfigStorage.getInstance().insertProperties(FullScreenAdManager.TAG, style);
                return true;
            }

            @Override
            protected void onPostExecute(Boolean success) {
                // INIT_SDK is posted only on success, and before the listener is called.
                if (success) {
                    EventBus.getDefault().post(new EventMessage(EventMessage.MessageType.INIT_SDK));
                }
                listener.onStyleParsed(success);
            }
        }.execute();
    }
}
