/*
 * Holds app-wide values: drawable ids for the record button, widget and notification icons, and
 * the recordings folder path. It also has helpers that turn the two language flags in
 * MySharedPreferences into a language code; setLanguage also writes the chosen flag back.
 */
package com.albenia.soundrecorder.common;

import android.content.Context;
import android.content.res.Resources;
import android.os.Environment;
import android.support.v4.os.ConfigurationCompat;

import com.albenia.soundrecorder.MySharedPreferences;
import com.albenia.soundrecorder.R;

public class Common {

    //Main Button
    public static int BTN_START = R.drawable.ic_microphone;

    //Main Button
    public static int BTN_STOP = R.drawable.ic_stop_black_24dp;


    //Widget and noty btns
    public static int BTN_START_WIDGET = R.drawable.mic_white_40dp;

    //Widget and noty btns
    public static int BTN_STOP_WIDGET = R.drawable.ic_stop1;


    public static final int NOTIFICATION_MIC_SMALL = R.drawable.ic_mic_wh_24dp;


    /**
     * Returns an empty string when neither flag is set; when both are set the Bulgarian check runs
     * last, so bg wins.
     */
    public static String setupLanguage(Context context) {
        String language = "";
        if (MySharedPreferences.getEnglishLanguage(context))
            language="en";
        if (MySharedPreferences.getBulgarianLanguage(context))
            language="bg";
        return language;
    }


    /**
     * Built once from the external storage directory; the adapter strips this prefix from record
     * names.
     */
    public static String recordingsFolder = Environment.getExternalStorageDirectory() + "/SoundRecorder/";



    public static String setLanguage(Context context) {
        String language = "";
        // Falls back to the system's first locale only when neither flag is set.
        if (!MySharedPreferences.getBulgarianLanguage(context) && !MySharedPreferences.getEnglishLanguage(context))
            language = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getLanguage();
        if (MySharedPreferences.getEnglishLanguage(context))
            language="en";
        if (MySharedPreferences.getBulgarianLanguage(context))
            language="bg";

        if (language.equals("en"))
            MySharedPreferences.setEnglishLanguage(context, true);
        // Any code other than bg, such as a system language fr, ends in the else branch as en, so
        // the method returns only en or bg and leaves the matching flag set.
        if (language.equals("bg"))
            MySharedPreferences.setBulgarianLanguage(context, true);
        else {
            MySharedPreferences.setEnglishLanguage(context, true);
            language = "en";
        }
        return language;
    }

}
