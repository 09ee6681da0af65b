/*
 * Static shortcuts over one shared SharedPreferences instance, which must be assigned to prefs
 * before any call. Writes use apply, so they are saved asynchronously, and getString returns null
 * for a missing key.
 */
package com.qq.e.union.tools;

import android.content.SharedPreferences;

public class PrefsHelper {
    public static SharedPreferences prefs ;
    public static volatile boolean initialized ;

    public static String getString(String key) {

        return prefs.getString(key, null);
    }

    public static void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static void remove(String key) {
        prefs.edit().remove(key).apply();
    }

}
