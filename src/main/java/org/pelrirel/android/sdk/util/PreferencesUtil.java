/*
 * Wraps one SharedPreferences file, opened by name on every call, with typed getters and setters;
 * each setter commits its single change synchronously.
 */
package org.pelrirel.android.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes the SDK's values in one preferences file.
 */
public final class PreferencesUtil {
    private static final String PREFERENCES_NAME = "pelrirel_sdk";

    private PreferencesUtil() {
        // private constructor prevents instantiation
    }

    private static SharedPreferences getPreferences(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * @return the stored value, or null when there is none
     */
    public static String getString(Context context, String key) {
        return getPreferences(context).getString(key, null);
    }

    public static void putString(Context context, String key, String value) {
        // commit blocks until the write reaches disk, and its boolean result is dropped. A null
        // value removes the key, so getString then returns null.
        getPreferences(context).edit().putString(key, value).commit();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    public static void putLong(Context context, String key, long value) {
        getPreferences(context).edit().putLong(key, value).commit();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).commit();
    }
}
