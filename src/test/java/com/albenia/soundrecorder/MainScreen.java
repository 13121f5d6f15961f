package com.albenia.soundrecorder;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.albenia.soundrecorder.activities.MainActivity;
import com.albenia.soundrecorder.common.Common;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Test helper: opens the main screen as a user who granted the permissions would see it. */
final class MainScreen {

    private MainScreen() {
    }

    static ActivityController<MainActivity> open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The list loads in an AsyncTask: run its work at once; its result is posted to the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Each test has its own external storage, and Common.recordingsFolder was fixed by an
        // earlier one.
        Common.recordingsFolder = folder() + "/";
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The window manager's part, which Robolectric leaves out: the window is shown, so that
        // views such as the Chronometer run.
        controller.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        idle();
        return controller;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File folder() {
        return new File(Environment.getExternalStorageDirectory(), "SoundRecorder");
    }

    static File recording(String name, long modified) throws IOException {
        File file = new File(folder(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        file.setLastModified(modified);
        return file;
    }
}
