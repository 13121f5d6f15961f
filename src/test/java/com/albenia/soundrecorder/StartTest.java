/*
 * Checks MainActivity's start-up path under Robolectric. When permissions are missing it shows an
 * explaining dialog, and its positive button sends the permission request. With both permissions
 * granted the main screen fills in; a denial closes the app. A last test covers the free-space
 * label's text and colour. Permission results are fed by calling onRequestPermissionsResult
 * directly, with no system prompt involved.
 */
package com.albenia.soundrecorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.albenia.soundrecorder.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * assertArrayEquals compares by position, so the app's request must list storage first and
     * audio second, in this order.
     */
    private static final String[] PERMISSIONS = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO};

    @Test
    public void withoutPermissionsAsksForThemThenShowsTheMainScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() has just run, so the latest dialog is the one the activity opened for the
        // missing permissions.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.needs_permissions),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreen.idle();
        assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);

        // Granted on the shadow application before the result callback, so the permission state
        // matches the all-granted result passed next.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        activity.onRequestPermissionsResult(321, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        MainScreen.idle();
        assertEquals("Sound Recorder", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The recordings folder is expected directly under the external storage root.
        assertEquals(Environment.getExternalStorageDirectory() + "/SoundRecorder", MainScreen.text(activity, R.id.text_path));
        assertTrue(MainScreen.text(activity, R.id.text_free).startsWith("Free: "));
        assertEquals("Tap the button to start recording", MainScreen.text(activity, R.id.recording_status));
    }

    @Test
    public void onAndroid6TheAppAsksForThePermissionsToo() {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is a static field, so it is restored in finally; otherwise the forced value
        // would leak into later tests in the same JVM.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            MainScreen.idle();
            assertArrayEquals(PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void aDeniedPermissionClosesTheApp() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.onRequestPermissionsResult(321, PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permissions), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void freeSpaceIsShownInMegabytesOrGigabytesWithItsColour() {
        MainActivity activity = MainScreen.open().get();
        TextView free = activity.findViewById(R.id.text_free);
        // This is the number of shadow StatFs blocks in one mebibyte (1 048 576 bytes divided by
        // the block size).
        int blocksPerMb = 1024 * 1024 / ShadowStatFs.BLOCK_SIZE;
        Object[][] cases = {
                {50, "Free: 50.0 MB", R.color.colorRed},
                {200, "Free: 200.0 MB", R.color.colorYellow},
                {800, "Free: 800.0 MB", R.color.colorGreen},
                {3072, "Free: 3.0 GB", R.color.colorGreen},
        };
        for (Object[] c : cases) {
            int blocks = (int) c[0] * blocksPerMb;
            // Registers free and available blocks equal to the row's size, with a total of twice
            // that. For the 3072 row the label must read "3.0 GB", since 3072 / 1024 = 3.0, while
            // smaller rows stay in MB.
            ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks * 2, blocks, blocks);
            // Called directly so the label is recomputed from the stats just registered for the
            // data directory.
            activity.getFreeSpaceInternal();
            assertEquals(c[1], free.getText().toString());
            // Colour steps: 50 MB red, 200 MB yellow, 800 MB and above green; the resource colour
            // is resolved to an int to compare with the view's.
            assertEquals(activity.getResources().getColor((int) c[2]), free.getCurrentTextColor());
        }
    }
}
