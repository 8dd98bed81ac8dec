package com.lorrirex.productsensor;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Settings shared by every screen and both services: one SharedPreferences file for the whole app.
 * init must run before the first get or put.
 */
public class UserPreference {
    private static final String PREFERENCES_NAME = "com.lorrirex.productsensor";
    private SharedPreferences sharedPreferences;

    public void init(Context context) {
        sharedPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value, or "" when the key was never set, so callers can test length() directly.
     */
    public String getStringShared(String key) {
        return sharedPreferences.getString(key, "");
    }

    /**
     * Written at once, so a value survives the process exit that follows Save.
     */
    public void putString(String key, String value) {
        sharedPreferences.edit().putString(key, value).commit();
    }
}
