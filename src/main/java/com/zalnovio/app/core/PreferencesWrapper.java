package com.zalnovio.app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The user's saved values, kept in the app's SharedPreferences.
 */
public class PreferencesWrapper
{
    /**
     * Null until init runs; both methods need init to have run first.
     */
    private static SharedPreferences sPreferences;

    public static void init(Context context)
    {
        // All keys share this one file. MODE_PRIVATE keeps the file to this app.
        sPreferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when the key was never saved.
     */
    public static String getStringValue(String key)
    {
        return sPreferences.getString(key, null);
    }

    /**
     * With commitNow the value is written before this returns; otherwise it is written in the
     * background.
     */
    public static void saveString(String key, String value, boolean commitNow)
    {
        SharedPreferences.Editor editor = sPreferences.edit().putString(key, value);
        if (commitNow)
        {
            editor.commit();
        }
        else
        {
            editor.apply();
        }
    }
}
