/*
 * Builds the settings screen from the preferences XML and links each checkbox to a value in
 * MySharedPreferences. The two language checkboxes are kept opposite to each other. The about and
 * help entries open dialog fragments when clicked. Titles and summaries are set from resources for
 * the language picked by Common.setLanguage. The checkboxes are all set up inside onCreate, so the
 * listeners only exist after the XML has been added.
 */
package com.albenia.soundrecorder.fragments;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;

import com.albenia.soundrecorder.MySharedPreferences;
import com.albenia.soundrecorder.R;
import com.albenia.soundrecorder.common.Common;
import com.albenia.soundrecorder.common.LocaleHelper;

public class SettingsFragment extends PreferenceFragment {
  private String lang = "";
  Resources resources;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);


    // lang picks the locale whose resources supply every title and summary set below.
    lang = Common.setLanguage(getActivity());
    resources = LocaleHelper.setLocale(getActivity(), lang).getResources();

    final CheckBoxPreference bulgarianPref = (CheckBoxPreference) findPreference(getResources().getString(R.string
            .bulgarian_language));

    final CheckBoxPreference englishPref = (CheckBoxPreference) findPreference(getResources().getString(R.string
            .english_language));

    // These initial checks are overwritten further down, where each checkbox is set straight from
    // its stored value.
    if (MySharedPreferences.getEnglishLanguage(getActivity())) {
      englishPref.setChecked(true);
    } else if (MySharedPreferences.getBulgarianLanguage(getActivity())) {
      bulgarianPref.setChecked(true);
    }
    // Language category
    findPreference(getString(R.string.pref_language_category_key)).setTitle(resources.getString(R.string.language));
    // When high quality option changes
    final CheckBoxPreference prefHighQuality = (CheckBoxPreference) findPreference(getResources().getString(R.string
            .pref_high_quality_key));
    prefHighQuality.setChecked(MySharedPreferences.getPrefHighQuality(getActivity()));
    prefHighQuality.setTitle(resources.getString(R.string.pref_high_quality_title));
    prefHighQuality.setSummary(resources.getString(R.string.pref_high_quality_desc));
    // Returning true accepts the change, so the framework also updates and persists the checkbox
    // itself.
    prefHighQuality.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        MySharedPreferences.setPrefHighQuality(getActivity(), (boolean) newValue);
        return true;
      }
    });

    // Bulgarian and English each have their own stored flag, and each checkbox is loaded from its
    // flag.
    bulgarianPref.setChecked(MySharedPreferences.getBulgarianLanguage(getActivity()));
    bulgarianPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Tracing a check: Bulgarian was unchecked and the user checks it, so newValue is true and
        // isChecked() is still false. English is then unchecked and its flag is stored as false,
        // which keeps exactly one language selected.
        MySharedPreferences.setBulgarianLanguage(getActivity(), (boolean) newValue);
        // isChecked() still holds the state before this change
        englishPref.setChecked(bulgarianPref.isChecked());
        MySharedPreferences.setEnglishLanguage(getActivity(), bulgarianPref.isChecked());
        return true;
      }
    });

    englishPref.setChecked(MySharedPreferences.getEnglishLanguage(getActivity()));
    englishPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
      @Override
      public boolean onPreferenceChange(Preference preference, Object newValue) {
        // This mirrors the Bulgarian listener. Because englishPref.isChecked() still holds the old
        // state, Bulgarian ends up with the opposite of newValue.
        MySharedPreferences.setEnglishLanguage(getActivity(), (boolean) newValue);
        bulgarianPref.setChecked(englishPref.isChecked());
        MySharedPreferences.setBulgarianLanguage(getActivity(), englishPref.isChecked());
        return true;
      }
    });

    // About
    Preference pref = findPreference(resources.getString(R.string.pref_about_key));
    // The version text "1.70" is put into the summary through a format argument of the localized
    // string.
    pref.setSummary(resources.getString(R.string.pref_about_desc, "1.70"));
    pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @SuppressLint("CommitTransaction")
      @Override
      public boolean onPreferenceClick(Preference preference) {
        DialogFragment fragment = new AboutFragment();
        // The cast means the fragment must live in SettingsActivity. The support fragment manager
        // is needed because the dialog is a support DialogFragment. show() commits the transaction
        // itself, which is why the lint warning is suppressed.
        fragment.show(((com.albenia.soundrecorder.activities.SettingsActivity) getActivity())
                        .getSupportFragmentManager().beginTransaction(),
                "dialog_licenses");
        return true;
      }
    });

    // Help preference
    Preference helpPref = findPreference(getString(R.string.help));
    // The help entry is found by the key from getString and given a title from the localized
    // resources.
    helpPref.setTitle(resources.getString(R.string.help));
    helpPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
      @Override
      public boolean onPreferenceClick(Preference preference) {
        DialogFragment fragment = new HelpFragment();
        fragment.show(((com.albenia.soundrecorder.activities.SettingsActivity) getActivity())
                        .getSupportFragmentManager().beginTransaction(),
                "dialog_help");

        return true;
      }
    });

  }


}
