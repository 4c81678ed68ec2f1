/*
 * Copies each key and value of a ContentValues into a JSONObject and returns it as compact JSON,
 * or as JSON indented by two spaces.
 */
package com.cymevia.sdk.extensions

import android.content.ContentValues
import org.json.JSONObject

internal fun ContentValues.toJsonString(shouldHumanize: Boolean = false): String {
    val jsonObject = JSONObject()
    for (key in keySet()) {
        jsonObject.put(key, get(key))
    }
    return if (shouldHumanize) jsonObject.toString(2) else jsonObject.toString()
}
