package com.ellera.Utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * String preferences of the app, kept in one SharedPreferences file so they last across screens
 * and restarts.
 */
public class PreferenceUtils {

    private static final String PREF_NAME = "ElleRaPrefs";
    private static PreferenceUtils instance;

    private final Context context;
    private final SharedPreferences preferences;

    private PreferenceUtils(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * One instance for the application context; a new one is made when that context changes.
     */
    public static PreferenceUtils getInstance(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (instance == null || instance.context != appContext) {
            instance = new PreferenceUtils(appContext);
        }
        return instance;
    }

    /**
     * Saving null removes the key.
     */
    public void save(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    /**
     * Returns "" when the key is not set.
     */
    public String get(String key) {
        return preferences.getString(key, "");
    }

    public void removeAll() {
        preferences.edit().clear().apply();
    }
}
