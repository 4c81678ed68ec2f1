package com.cymevia.general.structure;

import com.cymevia.general.utils.KPLogger;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * A waterfall: its keys map (field name to index in each item) and its items, in server order.
 */
public class ContentData {

    private static final String TAG = ContentData.class.getSimpleName();

    private final HashMap<String, Integer> mKeysMap = new HashMap<>();
    private final List<ContentItem> mContentDataItems = new ArrayList<>();

    /**
     * Reads a waterfall body {"keys": {name: index}, "items": [[...], ...]}; a body that can't be
     * read leaves the waterfall empty.
     */
    public void decodeResponse(String response) {
        // Cleared first, so a second decode never mixes in items from the previous body.
        mKeysMap.clear();
        mContentDataItems.clear();
        try {
            JSONObject json = new JSONObject(response);
            JSONObject keys = json.getJSONObject("keys");
            Iterator<String> names = keys.keys();
            while (names.hasNext()) {
                String name = names.next();
                // getInt throws on a value that isn't a number, and the catch then empties the
                // waterfall.
                mKeysMap.put(name, keys.getInt(name));
            }
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                // Each item reads its fields through this same map, not a copy.
                mContentDataItems.add(new ContentItem(items.getJSONArray(i), mKeysMap));
            }
        } catch (Exception e) {
            // Any failure, such as a malformed body, missing keys or items, or an item that isn't
            // an array, drops everything read so far.
            KPLogger.e(TAG, "Error when trying to decode waterfall: " + e.getMessage());
            mKeysMap.clear();
            mContentDataItems.clear();
        }
    }

    public List<ContentItem> getContentDataItems() {
        // The list itself, not a copy, so a later decode changes it.
        return mContentDataItems;
    }

    public HashMap<String, Integer> getKeysMap() {
        return mKeysMap;
    }
}
