/*
 * Reads the bundled settings JSON once, in the constructor, and answers each getter from one of
 * its sections: "rtl", "translations", "colors", "services" and "schedulingPage". If the file
 * cannot be read or parsed, construction throws, so the app cannot start.
 */
package com.zalnovio.app.data;

import android.content.Context;
import android.graphics.Color;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the settings file that ships in the app's assets.
 */
public class AppDataImpl implements IAppData
{
    /**
     * Path relative to the assets root.
     */
    public static final String SETTINGS_FILE = "app_settings.json";

    private final JSONObject mSettings;

    public AppDataImpl(Context context)
    {
        try
        {
            InputStream in = context.getAssets().open(SETTINGS_FILE);
            // The whole file is read and decoded as UTF-8.
            mSettings = new JSONObject(new String(in.readAllBytes(), "UTF-8"));
            in.close();
        }
        catch (IOException | JSONException e)
        {
            throw new IllegalStateException("Cannot read " + SETTINGS_FILE, e);
        }
    }

    @Override
    public boolean isRtl()
    {
        // False when the key is absent.
        return mSettings.optBoolean("rtl");
    }

    @Override
    public String getTranslation(String name)
    {
        JSONObject translations = mSettings.optJSONObject("translations");
        return translations.has(name) ? translations.optString(name) : null;
    }

    @Override
    public int getColor(String name)
    {
        // parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB". A value it can't read throws
        // IllegalArgumentException.
        return Color.parseColor(mSettings.optJSONObject("colors").optString(name));
    }

    @Override
    public JSONObject getService(String name)
    {
        // Null when "services" has no entry of that name, which ServicesImpl reports as "no such
        // service".
        return mSettings.optJSONObject("services").optJSONObject(name);
    }

    @Override
    public JSONObject getSchedulingPage()
    {
        return mSettings.optJSONObject("schedulingPage");
    }
}
