/*
 * Runs each backend call off the main thread and returns its outcome through a Handler. post
 * serialises the body with Gson and runs request on the thread pool; request sends it and returns
 * the reply text. post then checks the code and parses data with the caller's Type, and deliver
 * posts either the data or an error message. Any failure on the way, from a timeout to a malformed
 * reply, ends as one onFailure text, so each call with a callback gives exactly one callback.
 */
package com.zenvalix.x318.data;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zenvalix.x318.R;
import com.zenvalix.x318.activity.MainApplication;
import com.zenvalix.x318.utils.HttpsUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

/**
 * The app's backend client. Every call is {@code POST <base>/<area>/<action>} with a JSON body; the
 * reply is {@code {"code":0,"msg":"","data":...}}. A code other than 0 (or a network failure) reaches
 * {@link ResultCallback#onFailure}; callbacks run on the main thread. The base URL is the setting
 * {@code api_base_url}: the string resource, unless the preference of that name overrides it.
 */
public class ApiClient {
    public static final String PREFS = "settings";
    public static final String KEY_BASE_URL = "api_base_url";

    private static final Gson GSON = new Gson();
    /**
     * Cached pool: one thread per concurrent request, with idle threads reused, so no request
     * queues behind another.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static String getBaseUrl() {
        Context context = MainApplication.getAppContext();
        String url = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_BASE_URL, context.getString(R.string.api_base_url));
        // A trailing slash is added only when missing, so a base ending in "api" and the path
        // "user/login" join as "api/user/login".
        return url.endsWith("/") ? url : url + "/";
    }

    public static void setBaseUrl(String url) {
        // apply() writes asynchronously but updates the in-memory preferences at once, so the next
        // getBaseUrl already sees the value; null removes the override, and the string resource
        // applies again.
        MainApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString(KEY_BASE_URL, url).apply();
    }

    /** Posts {@code body} (serialised with Gson) and hands the reply's data, parsed as {@code type}, to the callback. */
    public static void post(final String path, final Object body, final Type type, final ResultCallback callback) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Object data = null;
                String error = null;
                try {
                    JsonObject reply = JsonParser.parseString(request(path, GSON.toJson(body))).getAsJsonObject();
                    // A reply without "code" throws in get(...).getAsInt(), and the catch below
                    // turns that into a failure message.
                    if (reply.get("code").getAsInt() != 0) {
                        error = reply.has("msg") ? reply.get("msg").getAsString() : "error";
                    } else {
                        JsonElement element = reply.get("data");
                        // With no type, or a missing or JSON null data field, success still fires,
                        // with null.
                        data = type == null || element == null || element.isJsonNull() ? null : GSON.fromJson(element, type);
                    }
                } catch (Exception e) {
                    // Some exceptions carry no message; toString() then gives at least the
                    // exception's class name.
                    error = e.getMessage() == null ? e.toString() : e.getMessage();
                }
                deliver(callback, data, error);
            }
        });
    }

    private static void deliver(final ResultCallback callback, final Object data, final String error) {
        // Without a callback the request still runs and its result is discarded.
        if (callback == null) {
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onFailure(error);
                } else {
                    callback.onSuccess(data);
                }
            }
        });
    }

    private static String request(String path, String json) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(getBaseUrl() + path).openConnection();
        // HTTPS connections get their socket factory from HttpsUtil; plain HTTP keeps the platform
        // defaults.
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setSSLSocketFactory(HttpsUtil.createSslSettings(null, null, null).socketFactory);
        }
        // Milliseconds: 15 s to connect and 30 s to read; exceeding either throws, and post
        // reports the exception's message.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(30000);
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        int status = connection.getResponseCode();
        // Any status other than 200 becomes an exception with text such as "HTTP 500", which post
        // passes to onFailure.
        if (status != HttpURLConnection.HTTP_OK) {
            throw new java.io.IOException("HTTP " + status);
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
            }
            return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }
}
