/*
 * Reads and writes ints in the SDK's private preferences file, which is opened from the given
 * context on every call.
 */
package com.cymevia.sdk.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * Values the SDK keeps for itself, in one private preferences file.
 */
object PreferenceUtils {
    private const val SDK_PREFS = "CYMEVIA_SDK_PREFS"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(SDK_PREFS, Context.MODE_PRIVATE)

    fun setInt(context: Context, key: String, value: Int) {
        // apply() writes to disk in the background, but a getInt right after it already sees the
        // new value in memory.
        prefs(context).edit().putInt(key, value).apply()
    }

    fun getInt(context: Context, key: String, defValue: Int): Int =
        prefs(context).getInt(key, defValue)
}
