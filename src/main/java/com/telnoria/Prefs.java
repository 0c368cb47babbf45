/*
 * Keeps typed values in one private preferences file, radio_prefs, through static getters and
 * setters that look the file up again on each call. It also has two helpers that need no stored
 * state: a blocking GET that returns the body as text, and a check for a connected active network.
 * Writes use apply, so they return before the value reaches disk.
 */
package com.telnoria;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Static helpers over the app's shared preferences, plus the download and connectivity checks
 * that the screens share.
 */
public class Prefs {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("radio_prefs", Context.MODE_PRIVATE);
    }

    public static void putString(Context context, String key, String value) {
        prefs(context).edit().putString(key, value).apply();
    }

    /** Null when the key has no value. */
    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * A missing key reads as 0, the same as a stored 0; getIntOrDefault lets a caller pick another
     * default.
     */
    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static int getIntOrDefault(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void putBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return prefs(context).getBoolean(key, false);
    }

    /** The body of an HTTP(S) GET, or null when the request fails. */
    public static String readUrl(String url) {
        HttpURLConnection connection = null;
        try {
            // openConnection does not connect yet; getResponseCode sends the request, so the
            // timeouts must be set before it.
            connection = (HttpURLConnection) new URL(url).openConnection();
            // Each timeout is 15000 ms, so a dead host ends in the catch below rather than
            // blocking the calling thread indefinitely.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Any status but 200 gives null, so callers can treat null as failure; a 200 with no
            // body gives an empty string instead.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1)
                    out.write(buffer, 0, n);
                return new String(out.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // Bad URLs, timeouts and read errors all return null, and finally still disconnects.
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null manager and a missing active network both count as offline.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
