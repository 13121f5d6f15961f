/*
 * Drives recording end to end under Robolectric. Each test opens the main screen through
 * MainScreen and taps the record button. Robolectric only records services that are started, so
 * tapRecord hands each intent to the one ServiceController kept in a field. The service's
 * recorder, notification and broadcasts are then checked against what the screen shows.
 * DeviceRecorder replaces the recorder for the tests that ask for it, and tearDown destroys the
 * service so that its timers end with each test.
 */
package com.albenia.soundrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.albenia.soundrecorder.activities.MainActivity;
import com.melnykov.fab.FloatingActionButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {

    private Application app;
    private ActivityController<MainActivity> screen;
    private MainActivity activity;
    private ServiceController<RecordingService> service;
    private MediaRecorder recorder;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        screen = MainScreen.open();
        activity = screen.get();
    }

    @After
    public void tearDown() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Taps the record button and hands the intent it sends to the service, as Android would. */
    private Intent tapRecord() {
        activity.findViewById(R.id.record_button).performClick();
        Intent sent = shadowOf(app).getNextStartedService();
        if (service == null) {
            // The first tap creates the service; later taps send their intent to that same
            // instance, so start and stop reach one recorder.
            service = Robolectric.buildService(RecordingService.class, sent).create().startCommand(0, 1);
            // The recorder is kept here because the service clears its own field once it stops, as
            // the stop tests assert.
            recorder = service.get().mediaRecorder;
        } else {
            service.withIntent(sent).startCommand(0, 2);
        }
        MainScreen.idle();
        return sent;
    }

    /** Lets the service's timers run for real, then delivers what they broadcast. */
    private void waitForTicks(long millis) throws InterruptedException {
        // The service's timers run on their own threads in real time, so only a real sleep lets
        // them tick; idle() then delivers the broadcasts they posted.
        Thread.sleep(millis);
        MainScreen.idle();
    }

    private Notification posted() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(123);
    }

    private static String text(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private void assertIdle() {
        assertEquals(activity.getString(R.string.record_prompt), MainScreen.text(activity, R.id.recording_status));
        FloatingActionButton button = activity.findViewById(R.id.record_button);
        assertEquals(R.drawable.ic_microphone, shadowOf(button.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tappingRecordStartsTheServiceAndTheScreenFollowsIt() throws Exception {
        Intent sent = tapRecord();
        assertEquals(MainActivity.ACTION_START_FOREGROUND_SERVICE, sent.getAction());
        // No recordings exist yet, so the count sent is 0 and the file becomes Recording_0.mp4.
        assertEquals("0", sent.getStringExtra("filesCount"));
        assertEquals("Recording started", ShadowToast.getTextOfLatestToast());

        String path = MainScreen.folder() + "/Recording_0.mp4";
        ShadowMediaRecorder shadowRecorder = shadowOf(recorder);
        assertEquals(path, shadowRecorder.getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowRecorder.getState());
        // No quality choice is stored, and MySharedPreferences reads a missing one as false, so
        // the recorder must not be set to 44100.
        assertNotEquals(44100, shadowRecorder.getAudioSamplingRate());
        assertTrue(RecordingService.isRunning);
        assertEquals("00:00", text(shadowOf(service.get()).getLastForegroundNotification()));
        FloatingActionButton button = activity.findViewById(R.id.record_button);
        assertEquals(R.drawable.ic_stop_black_24dp, shadowOf(button.getDrawable()).getCreatedFromResId());

        // After 1.5 seconds the test expects the notification at 00:01, a countdown broadcast of
        // 1, at least three sound-level broadcasts, and a chronometer that started at least a
        // second back.
        waitForTicks(1500);
        assertEquals("00:01", text(posted()));
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        assertTrue(broadcasts.stream().anyMatch(i -> i.getAction().equals("COUNTDOWN_UPDATED")
                && i.getIntExtra("countdown", 0) == 1));
        assertTrue(broadcasts.stream().filter(i -> i.getAction().equals("SOUND_LEVEL")).count() >= 3);
        long base = ((android.widget.Chronometer) activity.findViewById(R.id.chronometer)).getBase();
        assertTrue(SystemClock.elapsedRealtime() - base >= 1000);

        // Advancing the main looper's clock by a second lets the status text's own updates run;
        // the pattern accepts any number of dots after "Recording".
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        String prompt = MainScreen.text(activity, R.id.recording_status);
        assertTrue(prompt, prompt.matches("Recording\\.+"));

        // A level broadcast sent straight to the screen tests the screen's conversion apart from
        // the recorder: the label becomes visible, and both the text and the progress bar show the
        // converted level.
        activity.sendBroadcast(new Intent("SOUND_LEVEL").putExtra("soundLevel", 3500.0));
        MainScreen.idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.text_db).getVisibility());
        assertEquals("Level: -19 dB", MainScreen.text(activity, R.id.text_db));
        assertEquals(10, ((android.widget.ProgressBar) activity.findViewById(R.id.sound_level)).getProgress());
    }

    @Test
    public void tappingAgainStopsTheRecordingAndReloadsTheList() throws Exception {
        // Records the threads alive before the recording, so that only the timer threads the
        // recording starts are waited on below.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        tapRecord();
        String path = service.get().mFilePath;
        // Writes a file at the recording's path, so the reload after the stop finds exactly one
        // entry.
        MainScreen.recording("Recording_0.mp4", 1000L);

        Intent sent = tapRecord();
        assertEquals(MainActivity.ACTION_STOP_FOREGROUND_SERVICE, sent.getAction());
        assertEquals("Recording saved to\n" + path, ShadowToast.getTextOfLatestToast());
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertNull(service.get().mediaRecorder);
        assertFalse(RecordingService.isRunning);
        assertNull(posted());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertIdle();

        // The stop reloads the list; the work runs at once through MainScreen's executor, and its
        // result is posted to the main looper.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(1, ((RecyclerView) activity.findViewById(R.id.recycler_files)).getAdapter().getItemCount());
        // The timers of the recording end with it.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // java.util.Timer names its threads Timer-n, and each one started during the test must
            // end within two seconds of the stop.
            if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
                thread.join(2000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }

    /**
     * A device's recorder: prepare() opens the output file, and stop() fails when no audio has
     * come in since start(), as when it follows at once.
     */
    @Implements(MediaRecorder.class)
    public static class DeviceRecorder extends ShadowMediaRecorder {
        static DeviceRecorder last;

        @Implementation
        @Override
        protected void prepare() {
            last = this;
            try {
                new FileOutputStream(getOutputPath()).close();
            } catch (IOException e) {
                // The type argument is inferred as RuntimeException, so the checked IOException
                // passes through a method that declares none.
                DeviceRecorder.<RuntimeException>raise(e);
            }
            super.prepare();
        }

        @Implementation
        @Override
        protected void stop() {
            // This shadow throws on every call; in these tests the call always follows start() at
            // once.
            throw new RuntimeException("stop failed.");
        }

        /** Throws the IOException that MediaRecorder.prepare() declares and the shadow's does not. */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> void raise(Throwable e) throws T {
            // The cast is erased at run time, so the exception is thrown as it is, not wrapped.
            throw (T) e;
        }
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void stoppingAtOnceStillReleasesTheRecorder() {
        // Two taps with nothing between them make stop() throw, yet the recorder must end released
        // and the screen idle.
        tapRecord();
        tapRecord();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.last.getState());
        assertFalse(RecordingService.isRunning);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertIdle();
    }

    @Test
    @Config(shadows = DeviceRecorder.class)
    public void aRecorderThatCannotOpenItsFileIsReleased() throws Exception {
        // A plain file where the recordings' folder should be: no file can be made in it.
        MainScreen.folder().getParentFile().mkdirs();
        // mkdirs creates the parent so that the plain file can be made; prepare() then cannot open
        // its output under that file and throws.
        new FileOutputStream(MainScreen.folder()).close();
        tapRecord();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceRecorder.last.getState());
        assertNull(service.get().mediaRecorder);
        assertFalse(RecordingService.isRunning);

        // The second tap sends the stop intent, and the service must stop itself even though no
        // recording was running.
        tapRecord();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertIdle();
    }

    @Test
    public void theNotificationStopsTheRecordingWhileTheAppIsInTheBackground() throws Exception {
        tapRecord();
        waitForTicks(1500);
        // Pausing and stopping the activity puts the app in the background, which
        // MainActivity.isForeground reflects.
        screen.pause().stop();
        assertFalse(MainActivity.isForeground);

        waitForTicks(1500);
        Notification notification = posted();
        assertEquals(1, notification.actions.length);
        // Sending the action's PendingIntent only records a started service in Robolectric, so the
        // test hands that intent to the running service itself.
        notification.actions[0].actionIntent.send();
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(RecordingService.ACTION_STOP_FOREGROUND_SERVICE, sent.getAction());
        service.withIntent(sent).startCommand(0, 2);

        assertFalse(RecordingService.isRunning);
        assertNull(posted());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        screen.start().resume();
        // Back in the foreground, two seconds of looper time let the screen catch up with the stop
        // that happened while it was hidden.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertIdle();
    }

    @Test
    public void aNewRecordingSkipsTheNamesThatExist() throws Exception {
        MainScreen.recording("Recording_2.mp4", 1000L);
        MainScreen.recording("Recording_3.mp4", 2000L);
        RecordingService recordingService = Robolectric.buildService(RecordingService.class).create().get();
        // Names 2 and 3 exist, so starting at 2 the service must pass both: it picks
        // Recording_4.mp4 and leaves the count at 5, one past the name it used.
        recordingService.filesCount = 2;
        recordingService.setFileNameAndPath();
        assertEquals(MainScreen.folder() + "/Recording_4.mp4", recordingService.mFilePath);
        assertEquals(5, recordingService.filesCount);
    }
}
