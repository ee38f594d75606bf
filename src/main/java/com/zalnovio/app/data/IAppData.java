package com.zalnovio.app.data;

import org.json.JSONObject;

/**
 * The app's settings, as shipped in its settings file.
 */
public interface IAppData
{
    /**
     * Read once by each page when it is constructed, to choose its right-to-left row layouts.
     */
    boolean isRtl();

    /**
     * The app's text for a translation name, or null when it has none.
     */
    String getTranslation(String name);

    /**
     * The colour of a "set_role" name, for example "contTypeA_txt".
     */
    int getColor(String name);

    /**
     * The method and URL template of a named service, or null when there is no such service.
     */
    JSONObject getService(String name);

    /**
     * The "schedulingPage" object from the settings file.
     */
    JSONObject getSchedulingPage();
}
