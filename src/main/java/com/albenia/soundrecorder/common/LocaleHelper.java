package com.albenia.soundrecorder.common;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Locale;

/**
 * Gives contexts whose resources are in the app's chosen language rather than the system's.
 */
public class LocaleHelper {

    /**
     * Applies the stored choice; with none stored the context keeps the system language.
     */
    public static Context onAttach(Context context) {
        return setLocale(context, Common.setupLanguage(context));
    }

    /**
     * Returns a context whose resources are in the given language; an empty language returns the
     * context itself.
     */
    public static Context setLocale(Context context, String language) {
        if (language == null || language.isEmpty()) {
            return context;
        }
        Locale locale = new Locale(language);
        Configuration config = new Configuration(context.getResources().getConfiguration());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            config.setLocale(locale);
            return context.createConfigurationContext(config);
        }
        config.locale = locale;
        context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        return context;
    }
}
