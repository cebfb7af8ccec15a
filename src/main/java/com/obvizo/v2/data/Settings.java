/*
 * Reads the raw settings resource into a static object of sections on first use, then answers
 * per-section lookups from it. Reading needs GBApplication's context to be set. A read or parse
 * failure becomes an IllegalStateException. Missing keys give false for the flags and null for the
 * type.
 */
package com.obvizo.v2.data;

import com.obvizo.v2.GBApplication;
import com.obvizo.v2.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

/**
 * The app's settings, read once from res/raw/gbsettings.json. Each getter follows the path its
 * name spells: gbsettings, sections, the section id, then the key.
 */
public final class Settings {

    private static JSONObject sSections;

    private Settings() {
    }

    private static JSONObject getSection(String sectionId) {
        if (sSections == null) {
            try (InputStream in = GBApplication.getAppContext().getResources().openRawResource(R.raw.gbsettings)) {
                // The \A delimiter makes next return the whole stream as one string.
                String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
                sSections = new JSONObject(json).getJSONObject("gbsettings").getJSONObject("sections");
            } catch (java.io.IOException | JSONException e) {
                throw new IllegalStateException("Cannot read the settings file", e);
            }
        }
        // An absent section yields an empty object, so the getters return null or false instead of
        // failing.
        JSONObject section = sSections.optJSONObject(sectionId);
        return section != null ? section : new JSONObject();
    }

    public static SettingsConstants.ModuleType getGbsettingsSectionsType(String sectionId) {
        String type = getSection(sectionId).optString("type");
        // Upper-cases with the root locale, so "live" maps to LIVE. A type that names no constant
        // makes valueOf throw.
        return type.isEmpty() ? null : SettingsConstants.ModuleType.valueOf(type.toUpperCase(Locale.ROOT));
    }

    public static boolean getGbsettingsSectionsDisablenotificationplayer(String sectionId) {
        return getSection(sectionId).optBoolean("disableNotificationPlayer");
    }

    public static boolean getGbsettingsSectionsLivenobufferwhenstopped(String sectionId) {
        return getSection(sectionId).optBoolean("liveNoBufferWhenStopped");
    }
}
