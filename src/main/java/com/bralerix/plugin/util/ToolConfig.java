/*
 * Converts the page list to and from JSON: parse builds an instance from a string and toString
 * writes it back. A missing "pages" key leaves pages null in both directions, while an empty array
 * gives an empty list.
 */
package com.bralerix.plugin.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages that have shown the tool, kept as JSON such as {"pages":["a.b"]}.
 */
public class ToolConfig {

    public List<String> pages;

    /** Throws for an empty or broken string. */
    public static ToolConfig parse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        ToolConfig c = new ToolConfig();
        JSONArray array = object.optJSONArray("pages");
        // Without this check a config lacking "pages" would fail; instead, pages stays null.
        if (array != null) {
            c.pages = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                c.pages.add(array.getString(i));
            }
        }
        return c;
    }

    @Override
    public String toString() {
        JSONObject object = new JSONObject();
        try {
            // A null list writes {} with no key, which parse reads back as null pages.
            if (pages != null) {
                object.put("pages", new JSONArray(pages));
            }
        } catch (JSONException ignore) {
        }
        // If put fails, the output is the empty object.
        return object.toString();
    }
}
