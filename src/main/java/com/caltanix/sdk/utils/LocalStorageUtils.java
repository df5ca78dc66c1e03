/*
 * Saves, reads and removes string values in one private SharedPreferences file used by every SDK
 * caller, so keys must be distinct across callers. Writes use apply, which commits to disk in the
 * background; a read right after still sees the new value in memory.
 */
package com.caltanix.sdk.utils;

import android.content.Context;

/**
 * Strings kept in the SDK's own SharedPreferences.
 */
public class LocalStorageUtils {

    private static final String PREFS_NAME = "caltanix_sdk";

    public static void save(Context context, String key, String value) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String retrieve(Context context, String key, String defaultValue) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    public static void wipe(Context context, String key) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().remove(key).apply();
    }
}
