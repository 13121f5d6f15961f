/*
 * Reads and writes three boolean choices: English, Bulgarian and high quality. Each has one static
 * getter and setter, which resolve a string resource to the preference key and go through the
 * shared get and set helpers.
 */
package com.albenia.soundrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The language and quality choices, kept in the default SharedPreferences under the keys that
 * xml/preferences.xml gives the Settings checkboxes, so both read one value.
 */
public class MySharedPreferences {

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    private static boolean get(Context context, int key) {
        // A key that was never stored reads as false, so a fresh install has no language chosen
        // and high quality off.
        return prefs(context).getBoolean(context.getString(key), false);
    }

    private static void set(Context context, int key, boolean value) {
        // apply() updates the in-memory values at once and writes to disk in the background, so a
        // get right after the set already sees the new value.
        prefs(context).edit().putBoolean(context.getString(key), value).apply();
    }

    public static boolean getEnglishLanguage(Context context) {
        return get(context, R.string.english_language);
    }

    public static void setEnglishLanguage(Context context, boolean value) {
        set(context, R.string.english_language, value);
    }

    public static boolean getBulgarianLanguage(Context context) {
        return get(context, R.string.bulgarian_language);
    }

    public static void setBulgarianLanguage(Context context, boolean value) {
        set(context, R.string.bulgarian_language, value);
    }

    public static boolean getPrefHighQuality(Context context) {
        return get(context, R.string.pref_high_quality_key);
    }

    public static void setPrefHighQuality(Context context, boolean value) {
        set(context, R.string.pref_high_quality_key, value);
    }
}
