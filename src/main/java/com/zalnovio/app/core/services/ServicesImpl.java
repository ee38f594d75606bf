/*
 * Runs named service calls off the main thread. executeService queues a task on the thread pool,
 * and send looks up the service's method and URL template in the settings. send fills the
 * template, sets timeouts and headers, writes any body and reads the reply as a JSON object. The
 * outcome is posted to the main looper: success with the object, or fail with the service name and
 * the error. Calls share only the settings, the pool and the handler, so concurrent calls do not
 * affect one another.
 */
package com.zalnovio.app.core.services;

import android.os.Handler;
import android.os.Looper;

import com.zalnovio.app.data.IAppData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's HTTP client: runs each call on a background thread and hands the parsed JSON reply,
 * or the reason it failed, to the main looper.
 */
public class ServicesImpl implements IServices
{
    /**
     * Applied separately to connecting and to reading, so one call can take up to about twice
     * this.
     */
    private static final int DEFAULT_TIMEOUT_MILLIS = 15000;
    /**
     * Matches placeholders of word characters, such as "{providerId}", capturing the name inside
     * the braces.
     */
    private static final Pattern URL_VALUE = Pattern.compile("\\{(\\w+)\\}");

    private final IAppData mAppData;
    /**
     * Creates threads as needed and reuses idle ones, so calls run in parallel and their callbacks
     * may arrive in any order.
     */
    private final Executor mExecutor = Executors.newCachedThreadPool();
    /**
     * Posting here lets callbacks touch views, and they always run after executeService has
     * returned.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    public ServicesImpl(IAppData appData)
    {
        mAppData = appData;
    }

    @Override
    public void executeService(String name, JSONObject urlParams, CallBack<JSONObject> callBack, HashMap<String, Object> params, ExecType execType, Integer timeoutMillis)
    {
        executeService(name, urlParams, callBack, params, execType, timeoutMillis, null);
    }

    @Override
    public void executeService(final String name, final JSONObject urlParams, final CallBack<JSONObject> callBack, final HashMap<String, Object> params, ExecType execType, final Integer timeoutMillis, final HashMap<String, String> headers)
    {
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    // A null timeout selects the 15-second default.
                    final JSONObject result = send(name, urlParams, params, timeoutMillis == null ? DEFAULT_TIMEOUT_MILLIS : timeoutMillis, headers);
                    mMainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            callBack.success(result);
                        }
                    });
                }
                catch (final IOException | JSONException e)
                {
                    mMainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Only IOException and JSONException reach fail. For example, a 404
                            // reply gives "NAME: HTTP 404 ", followed by the error body.
                            callBack.fail(name + ": " + e.getMessage());
                        }
                    });
                }
            }
        });
    }

    private JSONObject send(String name, JSONObject urlParams, HashMap<String, Object> params, int timeoutMillis, HashMap<String, String> headers) throws IOException, JSONException
    {
        JSONObject service = mAppData.getService(name);
        // An unknown service name becomes an IOException, so it is reported through fail.
        if (service == null)
        {
            throw new IOException("no such service");
        }
        // getString throws JSONException when the service lacks "url" or "method", which also ends
        // in fail.
        HttpURLConnection connection = (HttpURLConnection) new URL(fillUrl(service.getString("url"), urlParams)).openConnection();
        connection.setRequestMethod(service.getString("method"));
        connection.setConnectTimeout(timeoutMillis);
        connection.setReadTimeout(timeoutMillis);
        if (headers != null)
        {
            for (Map.Entry<String, String> header : headers.entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        // Only the "%entity" entry of params is read; it must be an HttpEntity, or the cast
        // throws.
        HttpEntity entity = params == null ? null : (HttpEntity) params.get("%entity");
        if (entity != null)
        {
            // Output must be enabled before getOutputStream, or that call throws.
            connection.setDoOutput(true);
            OutputStream out = connection.getOutputStream();
            entity.writeTo(out);
            out.close();
        }
        int code = connection.getResponseCode();
        // Non-2xx replies are read from the error stream, which can be null, and the body is then
        // empty.
        InputStream in = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
        String body = in == null ? "" : new String(in.readAllBytes(), "UTF-8");
        connection.disconnect();
        if (code / 100 != 2)
        {
            throw new IOException("HTTP " + code + " " + body);
        }
        // The body must be a JSON object. A 204 reply's empty body, or a JSON array, throws
        // JSONException and ends in fail.
        return new JSONObject(body);
    }

    private static String fillUrl(String template, JSONObject urlParams) throws IOException
    {
        Matcher matcher = URL_VALUE.matcher(template);
        StringBuffer url = new StringBuffer();
        while (matcher.find())
        {
            // A name missing from urlParams becomes an empty string, as does every name when
            // urlParams is null.
            String value = urlParams == null ? "" : urlParams.optString(matcher.group(1));
            // Values are form-encoded, so "New York" becomes "New+York". quoteReplacement keeps
            // "$" and "\" in the value from being read as group references.
            matcher.appendReplacement(url, Matcher.quoteReplacement(URLEncoder.encode(value, "UTF-8")));
        }
        matcher.appendTail(url);
        return url.toString();
    }
}
