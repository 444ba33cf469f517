/*
 * Loads the app's JSON configuration and answers section, feed-URL and controller-map queries from
 * the parsed object. A config.json in the files dir is preferred over the bundled raw resource.
 * Each getConfig call reads and parses anew and replaces the static detailControllersToActivities
 * table, so that table reflects the last configuration loaded.
 */
package com.zalralor.helpers;

import android.content.Context;

import com.actionbarsherlock.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * The app's configuration: its sections, feed URLs and link-controller maps. It ships as res/raw/config; a
 * config.json put in the app's files dir takes its place.
 */
public class ConfigurationManager {
    public static Hashtable<String, String> detailControllersToActivities = new Hashtable<String, String>();
    private final JSONObject config;

    private ConfigurationManager(JSONObject config) throws JSONException {
        this.config = config;
        // A missing detailControllersToActivities object throws JSONException here, which
        // getConfig turns into an IllegalStateException.
        detailControllersToActivities = map(config.getJSONObject("detailControllersToActivities"));
    }

    /** Loads the configuration; callers keep the instance. */
    public static ConfigurationManager getConfig(Context context) {
        File file = new File(context.getFilesDir(), "config.json");
        try (InputStream in = file.exists() ? new FileInputStream(file)
                : context.getResources().openRawResource(R.raw.config)) {
            return new ConfigurationManager(new JSONObject(Utils.read(in)));
        } catch (Exception e) {
            // Any read or parse failure, including that missing key, surfaces as an unchecked
            // IllegalStateException with the cause attached, so callers never get a null
            // configuration.
            throw new IllegalStateException("Bad configuration", e);
        }
    }

    public boolean hasSection(String section) {
        JSONArray sections = config.optJSONArray("sections");
        // A missing sections array gives false; section must not be null, since equals is called
        // on it.
        for (int i = 0; sections != null && i < sections.length(); i++) {
            if (section.equals(sections.optString(i))) {
                return true;
            }
        }
        return false;
    }

    public String getRecentActivityUrl() {
        // optString gives an empty string, never null, when the key is absent.
        return config.optString("recentActivityUrl");
    }

    public String getMusicUrl() {
        return config.optString("musicUrl");
    }

    public Hashtable<String, String> getControllerToSectionMap() {
        try {
            // Unlike the constructor's table, an absent controllerToSection object yields an empty
            // table instead of failing.
            return map(config.getJSONObject("controllerToSection"));
        } catch (JSONException e) {
            return new Hashtable<String, String>();
        }
    }

    private static Hashtable<String, String> map(JSONObject json) throws JSONException {
        Hashtable<String, String> map = new Hashtable<String, String>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, json.getString(key));
        }
        return map;
    }
}
