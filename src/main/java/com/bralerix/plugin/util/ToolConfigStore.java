/*
 * Saves and reads ToolConfig under one key in the default shared preferences, so every caller sees
 * the same stored list. load turns a missing value or unreadable JSON into null. containsPackage
 * builds on load and returns false for a null config, null pages or an absent name.
 */
package com.bralerix.plugin.util;

import android.content.Context;
import android.preference.PreferenceManager;

import org.json.JSONException;

/**
 * Keeps the tool config as its JSON string in the default preferences.
 */
public class ToolConfigStore {

    private static final String KEY = "pref_key_notification_tool_config";

    /** Returns null when no config is stored or it can't be read. */
    public static ToolConfig load(Context context) {
        String json = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY, null);
        if (json == null) {
            return null;
        }
        try {
            return ToolConfig.parse(json);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * c must not be null; its toString text is what gets stored.
     */
    public static void save(Context context, ToolConfig c) {
        // apply writes to disk in the background, but the in-memory preferences change at once, so
        // an immediate load sees the new value.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(KEY, c.toString()).apply();
    }

    public static boolean containsPackage(Context context, String pkg) {
        ToolConfig c = load(context);
        return c != null && c.pages != null && c.pages.contains(pkg);
    }
}
