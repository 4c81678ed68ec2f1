package com.cymevia.general.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the SDK keeps between runs, in one private preferences file of its own.
 */
public class SharedPreferencesUtils {

    /** The log tag. */
    private static final String TAG = SharedPreferencesUtils.class.getSimpleName();

    /** The name of the SDK's preferences file. */
    private static final String PREFERENCES_FILE_NAME = "cymevia_sdk_preferences";

    /**
     * This method return the SDK's preferences.
     *
     * @param context
     *            the context
     * @return the preferences
     */
    private static SharedPreferences getPreferences(final Context context) {
        // With MODE_PRIVATE, only this app can read the file. Every call uses the same file name,
        // so all values share one file.
        return context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * This method return whether a boolean is stored under the key, whatever its value.
     *
     * @param context
     *            the context
     * @param key
     *            the key
     * @return true if a boolean was saved under the key
     */
    public static boolean hasBooleanSharedPreferencesData(final Context context, final String key) {
        // This is false for an absent key and for a value of another type. A saved false still
        // counts, unlike with loadBooleanValue.
        return getPreferences(context).getAll().get(key) instanceof Boolean;
    }

    /**
     * This method return the boolean stored under the key.
     *
     * @param context
     *            the context
     * @param key
     *            the key
     * @return the stored value, or false if none (or no boolean) is stored
     */
    public static boolean loadBooleanValue(final Context context, final String key) {
        try {
            // getBoolean throws ClassCastException when the key holds another type. The catch
            // turns that into false.
            return getPreferences(context).getBoolean(key, false);
        } catch (ClassCastException e) {
            KPLogger.e(TAG, "The value stored under " + key + " is not a boolean");
            return false;
        }
    }

    /**
     * Stores a boolean under the key.
     *
     * @param context
     *            the context
     * @param key
     *            the key
     * @param value
     *            the value
     */
    public static void saveBooleanValue(final Context context, final String key, final boolean value) {
        // apply() updates the in-memory copy at once, so a load right after sees the new value;
        // the file is written in the background.
        getPreferences(context).edit().putBoolean(key, value).apply();
    }
}
