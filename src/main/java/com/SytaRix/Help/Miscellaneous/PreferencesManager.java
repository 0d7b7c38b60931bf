/*
 * Reads and writes string settings in the private "PhotoStudio" SharedPreferences file.
 */
package com.SytaRix.Help.Miscellaneous;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The editor's saved choices (aspect, font, background).
 */
public class PreferencesManager {

    private final SharedPreferences preferences;

    private PreferencesManager(Context context) {
        preferences = context.getSharedPreferences("PhotoStudio", Context.MODE_PRIVATE);
    }

    public static PreferencesManager getInstance(Context context) {
        // Each call makes a new manager, but every one wraps the same named preferences, and the
        // application context keeps no screen alive.
        return new PreferencesManager(context.getApplicationContext());
    }

    public void setStringValue(String key, String value) {
        // apply saves in the background but updates memory at once, so a getStringValue right
        // after sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    public String getStringValue(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public boolean isContain(String key) {
        return preferences.contains(key);
    }
}
