/*
 * Drives the settings screen through Robolectric as a user would: each test opens Settings from
 * the main activity's menu and taps rows in the preference list. It then checks the checkbox
 * state, the values stored through MySharedPreferences, and what the main screen, the recorder
 * service or a dialog shows afterwards. openSettings must run first, because it fills the settings
 * field that click and checked read. The last test calls Common.setLanguage directly to check how
 * the device locale decides when no stored choice applies.
 */
package com.albenia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaRecorder;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.albenia.soundrecorder.activities.MainActivity;
import com.albenia.soundrecorder.activities.SettingsActivity;
import com.albenia.soundrecorder.common.Common;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private Application app;
    private ActivityController<MainActivity> main;
    /**
     * Null until openSettings runs, so click and checked fail with a NullPointerException if
     * called before it.
     */
    private PreferenceFragment settings;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        main = MainScreen.open();
    }

    /** Opens Settings from the overflow menu, as the user would. */
    private void openSettings() {
        // Under Robolectric the menu click only records the outgoing intent and starts nothing, so
        // the next lines build SettingsActivity from that intent themselves.
        shadowOf(main.get()).clickMenuItem(R.id.settings);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        MainScreen.idle();
        // The preference fragment is looked up in the android.R.id.content container, where the
        // assertion-free cast expects it to sit.
        settings = (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Taps the preference's row in the settings list. */
    private void click(int keyId) {
        ListView list = settings.getListView();
        // Rows are matched by object identity against the adapter's items. If no row matches,
        // nothing is clicked and nothing fails here; only a later assertion notices.
        Object preference = settings.findPreference(settings.getString(keyId));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // No row view is passed; the position doubles as the item id.
                list.performItemClick(null, i, i);
            }
        }
        MainScreen.idle();
    }

    private boolean checked(int keyId) {
        // Casts to CheckBoxPreference, so a key that names another kind of preference throws
        // ClassCastException.
        return ((CheckBoxPreference) settings.findPreference(app.getString(keyId))).isChecked();
    }

    private static String dialogText(int id) {
        // Reads from the most recently shown dialog, so it must be called right after the tap that
        // opens it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void bulgarianReachesTheMainScreen() {
        openSettings();
        assertTrue(checked(R.string.english_language));
        // Tapping Bulgarian also clears English, as the next four assertions require: the two work
        // as an exclusive pair, both on screen and in storage.
        click(R.string.bulgarian_language);
        assertTrue(checked(R.string.bulgarian_language));
        assertFalse(checked(R.string.english_language));
        assertTrue(MySharedPreferences.getBulgarianLanguage(app));
        assertFalse(MySharedPreferences.getEnglishLanguage(app));

        // After the pause and resume, the assertions below expect the main screen's title, status,
        // free-space label and record toast in Bulgarian.
        main.pause().resume();
        MainActivity activity = main.get();
        assertEquals("Диктофон", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Натиснете бутона, за да започнете запис", MainScreen.text(activity, R.id.recording_status));
        assertTrue(MainScreen.text(activity, R.id.text_free).startsWith("Свободно: "));
        activity.findViewById(R.id.record_button).performClick();
        assertEquals("Записът започна", ShadowToast.getTextOfLatestToast());

        // Switching back checks that the pair also flips in the other direction.
        openSettings();
        click(R.string.english_language);
        assertTrue(checked(R.string.english_language));
        assertFalse(checked(R.string.bulgarian_language));
    }

    @Test
    public void highQualityReachesTheRecorder() {
        openSettings();
        click(R.string.pref_high_quality_key);
        assertTrue(checked(R.string.pref_high_quality_key));

        main.get().findViewById(R.id.record_button).performClick();
        // The record tap only records the service intent, so the test creates the service from it
        // and delivers one start command (flags 0, start id 1).
        ServiceController<RecordingService> service = Robolectric.buildService(
                RecordingService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        MediaRecorder recorder = service.get().mediaRecorder;
        try {
            assertEquals(44100, shadowOf(recorder).getAudioSamplingRate());
            assertEquals(192000, shadowOf(recorder).getAudioEncodingBitRate());
        } finally {
            // Destroyed in finally so the service is torn down even when an assertion fails.
            service.destroy();
        }
    }

    @Test
    public void aboutShowsTheVersion() {
        openSettings();
        // The summary is checked before the tap, and the same version string must then appear in
        // the dialog's version view.
        assertEquals("Version 1.70", settings.findPreference(app.getString(R.string.pref_about_key)).getSummary());
        click(R.string.pref_about_key);
        assertEquals("1.70", dialogText(R.id.version));
    }

    @Test
    public void helpFollowsTheChosenLanguage() {
        // Stored before Settings opens, so the help text depends on the saved choice alone, with
        // no tap on a language row.
        MySharedPreferences.setEnglishLanguage(app, false);
        MySharedPreferences.setBulgarianLanguage(app, true);
        openSettings();
        click(R.string.help);
        assertTrue(dialogText(R.id.text_help).startsWith("Натиснете кръглия бутон"));
    }

    @Test
    public void withNoStoredChoiceTheSystemLanguageDecides() {
        RuntimeEnvironment.setQualifiers("bg");
        MySharedPreferences.setEnglishLanguage(app, false);
        // Trace: locale bg with English cleared gives "bg" and stores Bulgarian as true.
        assertEquals("bg", Common.setLanguage(app));
        assertTrue(MySharedPreferences.getBulgarianLanguage(app));

        RuntimeEnvironment.setQualifiers("de");
        MySharedPreferences.setBulgarianLanguage(app, false);
        // Trace: locale de with both flags cleared gives "en", stores English as true and leaves
        // Bulgarian false, so any locale other than bg falls back to English.
        assertEquals("en", Common.setLanguage(app));
        assertTrue(MySharedPreferences.getEnglishLanguage(app));
        assertFalse(MySharedPreferences.getBulgarianLanguage(app));
    }
}
