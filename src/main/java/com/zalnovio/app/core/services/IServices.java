package com.zalnovio.app.core.services;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Calls the app's named services. The settings give each name its method and URL template; the
 * template's {name} values come from urlParams, params.get("%entity") is the request body, and
 * the callback runs on the main looper after executeService has returned.
 */
public interface IServices
{
    /**
     * ServicesImpl sends every request the same way, whatever this value is.
     */
    enum ExecType
    {
        /** Always asks the server. */
        FORCE_NETWORK
    }

    /**
     * timeoutMillis bounds the connection and the reply; null takes the client's default.
     */
    void executeService(String name, JSONObject urlParams, CallBack<JSONObject> callBack, HashMap<String, Object> params, ExecType execType, Integer timeoutMillis);

    /**
     * Each header is set as a request property. Pass null to send none.
     */
    void executeService(String name, JSONObject urlParams, CallBack<JSONObject> callBack, HashMap<String, Object> params, ExecType execType, Integer timeoutMillis, HashMap<String, String> headers);
}
