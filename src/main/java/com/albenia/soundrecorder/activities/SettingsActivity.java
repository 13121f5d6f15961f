/*
 * Shows the settings screen, wrapping its base context in the stored language before creation so
 * that the fragment's labels use it.
 */
package com.albenia.soundrecorder.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.albenia.soundrecorder.common.LocaleHelper;
import com.albenia.soundrecorder.fragments.SettingsFragment;

/**
 * Hosts SettingsFragment, a framework PreferenceFragment, in the app's chosen language.
 */
public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On a re-creation the fragment manager restores the existing fragment itself; adding
        // another here would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}
