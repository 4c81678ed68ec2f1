package com.cymevia.general.database;

import com.cymevia.general.utils.PropertiesObj;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Keeps what the server sent for this process: the app properties of the last init, and the
 * properties parsed out of them under a tag.
 */
public class ServerConfigStorage {

    /**
     * Created on first use; getInstance is synchronized, so two threads can't make two instances.
     */
    private static ServerConfigStorage sInstance;

    private PropertiesObj mAppProperties;
    private final HashMap<String, JSONObject> mTaggedProperties = new HashMap<>();

    public static synchronized ServerConfigStorage getInstance() {
        if (sInstance == null) {
            sInstance = new ServerConfigStorage();
        }
        return sInstance;
    }

    /**
     * Replaces the previous app properties; the tagged properties stay as they were.
     */
    public synchronized void insertAppProperties(PropertiesObj properties) {
        mAppProperties = properties;
    }

    /**
     * Null before the first successful init.
     */
    public synchronized PropertiesObj loadAppProperties() {
        return mAppProperties;
    }

    /**
     * One entry per tag; inserting under the same tag again replaces the earlier entry.
     */
    public synchronized void insertProperties(String tag, JSONObject properties) {
        mTaggedProperties.put(tag, properties);
    }

    /**
     * Null when nothing was stored under the tag.
     */
    public synchronized JSONObject loadProperties(String tag) {
        return mTaggedProperties.get(tag);
    }
}
