/*
 * Thin wrapper over one private preferences file that LoginActivity fills and the activities read.
 * Writes use apply, which updates the in-memory values at once and saves to disk later, so a read
 * right after a put already sees the new value.
 */
package com.evlefen.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The signed-in user's values, kept in one shared preferences file. A missing key reads as "".
 */
public class AppPreferences {
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
    }

    public String getString(String key) {
        return preferences.getString(key, "");
    }

    public void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public void clear() {
        preferences.edit().clear().apply();
    }
}
