/*
 * Runs microphone recording as a started Android service that writes mono AAC audio to a numbered
 * MPEG-4 file under external storage. An ACTION_START_FOREGROUND_SERVICE intent picks a free file
 * name and starts the MediaRecorder. It then starts one Timer that counts elapsed seconds and
 * samples peak amplitude, broadcasts both and keeps an ongoing notification up to date.
 * ACTION_STOP_FOREGROUND_SERVICE, which the notification's stop action also sends, stops and
 * releases the recorder, cancels the Timer and the notification, and stops the service. The static
 * fields isRunning and mIncrementTimerTask tell the timer tasks and getAmplitude whether a
 * recording is live.
 */
package com.albenia.soundrecorder;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;
import android.widget.Toast;

import com.albenia.soundrecorder.activities.MainActivity;
import com.albenia.soundrecorder.common.Common;
import com.albenia.soundrecorder.common.LocaleHelper;
import com.albenia.soundrecorder.interfaces.OnTimerChangedListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

public class RecordingService extends Service {

    /**
     * Both actions are matched in onStartCommand; the stop action is also put into the
     * notification's pending intents so the service receives it from the notification.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    private static final String TAG = "RecordingService";

    private String NOTIFICATION_CHANNEL_ID = "MY_CHANNEL";
    /**
     * One ID is shared by startForeground, notify and cancel, so every update replaces the same
     * notification and a single cancel removes it.
     */
    private static int NOTIFICATION_ID = 123;
    private String channelName = "SoundRecorder Background Service"; // The user visible name of the channel.
    NotificationChannel chan;

    Resources resources;

    MediaRecorder mediaRecorder = null;

    String mFileName;
    String mFilePath;

    /**
     * Wall-clock start of the recording, set only after start() succeeds; stopRecording subtracts
     * it from the current time.
     */
    long mStartingTimeMillis = 0;
    long mElapsedTimeMillis = 0;
    /**
     * Incremented once a second by the timer task; every notification formats mElapsedSeconds *
     * 1000 with mTimerFormat, e.g. 75 gives 75000 ms, shown as "01:15".
     */
    public int mElapsedSeconds = 0;

    private OnTimerChangedListener onTimerChangedListener = null;
    static SimpleDateFormat mTimerFormat = new SimpleDateFormat("mm:ss", Locale.getDefault());
    static {
        // The formatted value is an elapsed time, not a time of day, so no zone offset applies.
        mTimerFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }
    private Timer mTimer = null;
    /**
     * Static and set to null in stopRecording, so getAmplitude treats a non-null task as a sign
     * that recording is live.
     */
    private static TimerTask mIncrementTimerTask = null;
    private TimerTask mSoundLevelTask = null;

    public static boolean isRunning = false;

    /**
     * Index where the file name search starts; it comes from the start intent and is left one past
     * the chosen index by setFileNameAndPath.
     */
    int filesCount = 0;

    private String lang = "";

    MediaSessionCompat mediaSessionCompat;
    /**
     * Assigned only on Android 8+ in the start branch of onStartCommand; startNotification uses it
     * on those versions.
     */
    static NotificationManager manager;
    static NotificationManagerCompat notificationManagerCompat;
    static NotificationCompat.Builder notificationBuilder;

    @Override
    public void onCreate() {
        super.onCreate();

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // On Android 8+, startForeground is called here before any recording exists, and again
            // from startMyOwnForeground with NOTIFICATION_ID once recording starts.
            startForeground(0, new Notification());
        }
        // The session token is attached to each notification's MediaStyle, and onStartCommand
        // passes incoming media button intents to this session.
        mediaSessionCompat = new MediaSessionCompat(this, "RecordingService");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        MediaButtonReceiver.handleIntent(mediaSessionCompat, intent);

        if (intent != null) {
            try {
                // The extra must be a String; if it is missing or not numeric, parseInt throws,
                // the exception is logged and filesCount keeps its last value (0 on first start).
                filesCount = Integer.parseInt(intent.getStringExtra("filesCount"));

            } catch (Exception e) {
                Log.d(TAG, "onStartCommand: Exception " + e.getMessage());
            }

        }

        if (intent != null) {
            String action = intent.getAction();
            switch (action) {
                case ACTION_START_FOREGROUND_SERVICE:

                    Log.d(TAG, "onStartCommand: starting");

                    notificationManagerCompat = NotificationManagerCompat.from(getApplicationContext());

                    // The channel must exist before any notification names
                    // NOTIFICATION_CHANNEL_ID; creating it again with the same ID on a later start
                    // does not add a second channel.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        chan = new
                                NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
                        chan.setLightColor(Color.BLUE);
                        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        manager.createNotificationChannel(chan);
                    }

                    startRecording();

                    // START_STICKY lets the system restart the service after it is killed, and the
                    // restarted call receives a null intent, which skips both branches above.
                    return START_STICKY;

                case ACTION_STOP_FOREGROUND_SERVICE:
                    stopRecording();
                    break;
            }
        }


        // The stop branch and unknown actions fall through to the default result instead of
        // START_STICKY.
        return super.onStartCommand(intent, flags, startId);

    }

    @Override
    public void onDestroy() {
        // A non-null recorder means the service is being destroyed mid-recording, so the file is
        // finalised before teardown.
        if (mediaRecorder != null) {
            stopRecording();
        }
        isRunning = false;
        if (mIncrementTimerTask != null)
            mIncrementTimerTask.cancel();

        cancelNotif();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startRecording() {

        // Localised resources supply the toast and notification text used later.
        resources = LocaleHelper.setLocale(this, Common.setupLanguage(this)).getResources();
        setFileNameAndPath();
        mediaRecorder = new MediaRecorder();
        // MediaRecorder enforces this order: source, then format, then output file and encoder,
        // all before prepare().
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        mediaRecorder.setOutputFile(mFilePath);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        mediaRecorder.setAudioChannels(1);
        // Without the high-quality preference, sampling rate and bit rate stay at the encoder's
        // defaults.
        if (MySharedPreferences.getPrefHighQuality(this)) {
            mediaRecorder.setAudioSamplingRate(44100);
            mediaRecorder.setAudioEncodingBitRate(192000);
        }

        try {
            // prepare() throws IOException if the output file cannot be opened, which skips the
            // timers and notification below.
            mediaRecorder.prepare();
            mediaRecorder.start();
            // The flag is set only after start() succeeds. On IOException it stays false, no
            // timers or notification are started, and the recorder is released.
            isRunning = true;
            mStartingTimeMillis = System.currentTimeMillis();

            // startTimer must run first because startSoundLevelTimer schedules its task on the
            // mTimer that startTimer creates.
            startTimer();
            startSoundLevelTimer();
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startMyOwnForeground();
            } else {
                if (isRunning)
                    startForeground(NOTIFICATION_ID, createNotification());
            }
        } catch (IOException e) {
            Log.d(TAG, "startRecording: " + "prepare() failed.");
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    public double getAmplitude() {
        try {
            // getMaxAmplitude returns the peak since its previous call, so each 300 ms sample is
            // the peak of that window; after stop the task is null and 0 is returned.
            if (mIncrementTimerTask != null)
                return mediaRecorder != null ? mediaRecorder.getMaxAmplitude() : 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public void setFileNameAndPath() {

        File f;
        // mkdir creates only the last path level; the external storage root is expected to exist.
        File file = new File(Environment.getExternalStorageDirectory() + "/SoundRecorder");
        if (!file.exists()) {
            file.mkdir();
        }

        // Example: filesCount is 3, "_3.mp4" exists and "_4.mp4" does not; the first pass builds
        // _3 and moves to 4, the second builds _4, finds no such file and stops, leaving mFilePath
        // at _4 and filesCount at 5.
        do {
            mFileName = getString(R.string.default_file_name) + "_" + (filesCount) + ".mp4";
            mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            mFilePath += "/SoundRecorder/" + mFileName;

            f = new File(mFilePath);
            filesCount++;

        } while (f.exists() && !f.isDirectory());

    }

    public void stopRecording() {
        // Clearing the flag first stops the timer thread's tasks from broadcasting or reposting
        // the notification while teardown runs.
        isRunning = false;
        if (mediaRecorder != null) {
            try {
                // Throws when no audio has come in since start(), as when stopped at once.
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                Log.d(TAG, "stopRecording: " + "stop() failed.");
            }
            // reset() returns the recorder to its idle state before release() frees its native
            // resources; the field is nulled so later stops skip this block.
            mediaRecorder.reset();
            mediaRecorder.release();
            mediaRecorder = null;
        }

        mElapsedTimeMillis = (System.currentTimeMillis() - mStartingTimeMillis);
        // The toast shows the full path of the file just written.
        Toast.makeText(this, resources.getString(R.string.toast_recording_finish) + "\n" + mFilePath, Toast.LENGTH_LONG).show();

        if (mIncrementTimerTask != null) {
            mIncrementTimerTask.cancel();
            mIncrementTimerTask = null;
        }
        // Ends the Timer's thread and the sound level task with it.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
        if (notificationManagerCompat != null) {
            notificationManagerCompat.cancel(NOTIFICATION_ID);
        }
        // cancelNotif ends the service; onDestroy then finds mediaRecorder null and does not stop
        // the recorder a second time.
        cancelNotif();
    }

    public void cancelNotif() {
        isRunning = false;
        if (manager != null) {
            manager.cancel(NOTIFICATION_ID);
        }
        if (notificationManagerCompat != null) {
            notificationManagerCompat.cancel(NOTIFICATION_ID);
        }

        // Passing true removes the foreground notification along with the foreground state.
        stopForeground(true);
        stopSelf();
    }

    //create a timer task which will update the recording time
    private void startTimer() {
        // A Timer runs its tasks one at a time on its own background thread, not the main thread.
        mTimer = new Timer();
        mIncrementTimerTask = new TimerTask() {
            @Override
            public void run() {
                mElapsedSeconds++;
                if (onTimerChangedListener != null)
                    onTimerChangedListener.onTimerChanged(mElapsedSeconds);

                // The listener is told of every tick, but the notification update and
                // COUNTDOWN_UPDATED broadcast happen only while isRunning.
                if (isRunning) {
                    startNotification();
                    Intent intent = new Intent("COUNTDOWN_UPDATED");
                    intent.putExtra("countdown", mElapsedSeconds);
                    sendBroadcast(intent);
                }
            }

        };
        // First run after 1 s, then every second; fixed-rate scheduling runs late ticks back to
        // back to keep the count close to wall time.
        mTimer.scheduleAtFixedRate(mIncrementTimerTask, 1000, 1000);
    }

    // periodically broadcast the current sound level, on the Timer that startTimer made
    private void startSoundLevelTimer() {
        mSoundLevelTask = new TimerTask() {
            @Override
            public void run() {
                if (isRunning) {
                    Intent intent = new Intent("SOUND_LEVEL");
                    intent.putExtra("soundLevel", getAmplitude());
                    sendBroadcast(intent);
                }
            }

        };

        // Samples about three times a second, sharing the Timer thread with the seconds counter.
        mTimer.scheduleAtFixedRate(mSoundLevelTask, 300, 300);
    }

    // update the ongoing notification with the elapsed recording time
    public void startNotification() {
        if (isRunning) {
            lang = Common.setLanguage(this);
            resources = LocaleHelper.setLocale(this, lang).getResources();
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // FLAG_ONE_SHOT makes this pending intent usable once.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

                Intent stopSelf = new Intent(this, RecordingService.class);
                stopSelf.setAction(ACTION_STOP_FOREGROUND_SERVICE);
                PendingIntent pStopSelf = null;

                // Display stop button if app is in background
                if (MainActivity.isForeground) {

                    // App in the foreground: no stop action and no content intent, only the title,
                    // elapsed time and media session.
                    Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setSmallIcon(R.drawable.ic_mic_wh_24dp)
                            .setContentTitle(resources.getString(R.string.notification_recording)) // title for notification
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.vinyl)).setPriority(NotificationCompat.PRIORITY_DEFAULT).setCategory(Notification.CATEGORY_SERVICE)
                            .setContentText(mTimerFormat.format(mElapsedSeconds * 1000))
                            .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSessionCompat.getSessionToken()))
                            .build();
                    // Posting under NOTIFICATION_ID replaces the notification from startForeground
                    // instead of adding a second one.
                    manager.notify(NOTIFICATION_ID, notification);

                } else {

                    // The pending intent restarts this service with the stop action;
                    // FLAG_UPDATE_CURRENT reuses request code 0 and updates its extras.
                    pStopSelf = PendingIntent.getService(this, 0, stopSelf, PendingIntent.FLAG_UPDATE_CURRENT);

                    // setShowActionsInCompactView(0) shows the stop action, the only action, in
                    // the collapsed view.
                    Notification notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.vinyl))
                            .setSmallIcon(R.drawable.ic_mic_wh_24dp).setContentTitle(resources.getString(R.string.notification_recording)) // title for notification
                            .setPriority(NotificationCompat.PRIORITY_DEFAULT).setCategory(Notification.CATEGORY_SERVICE)
                            .setContentText(mTimerFormat.format(mElapsedSeconds * 1000)).setContentIntent(resultPendingIntent)
                            .addAction(R.drawable.stop, resources.getString(R.string.stop_service), pStopSelf)
                            .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0).setMediaSession(mediaSessionCompat.getSessionToken()))
                            .build();

                    manager.notify(NOTIFICATION_ID, notification);
                }
            } else {
                // Below Android 8, the compat manager posts the notification from
                // createNotification under the same ID.
                notificationManagerCompat.notify(NOTIFICATION_ID, createNotification());
            }
        }
    }

    /**
     * Builds the ongoing notification for Android 7 and lower, adding a content intent that
     * reopens MainActivity only when the app is in the background.
     */
    private Notification createNotification() {

        Intent stopSelf = new Intent(this, RecordingService.class);
        stopSelf.setAction(ACTION_STOP_FOREGROUND_SERVICE);
        PendingIntent pStopSelf = null;

        // With the app in the foreground, the stop action is still added but carries a null
        // intent.
        if (!MainActivity.isForeground) {
            pStopSelf = PendingIntent.getService(this, 0, stopSelf,
                    PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // setOngoing(true) keeps the user from swiping the notification away during recording.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.vinyl))
                .setSmallIcon(R.drawable.ic_mic_wh_24dp).setContentTitle(resources.getString(R.string.notification_recording))
                .addAction(R.drawable.stop, resources.getString(R.string.stop_service), pStopSelf)
                .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0).setMediaSession(mediaSessionCompat.getSessionToken()))
                .setContentText(mTimerFormat.format(mElapsedSeconds * 1000)).setOngoing(true);

        /**
         * The flags ensure that there is only one instance of the activity
         * running, by clearing any instances above it.
         * */
        Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);

        if (!MainActivity.isForeground) {
            notificationBuilder.setContentIntent(resultPendingIntent);
        }

        return notificationBuilder.build();
    }

    // android 8+ notifications
    private void startMyOwnForeground() {
        if (isRunning) {
            // get correct language
            lang = Common.setLanguage(this);
            resources = LocaleHelper.setLocale(this, lang).getResources();

            /**
             * The flags ensure that there is only one instance of the activity
             * running, by clearing any instances above it.
             * */
            Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
            resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            PendingIntent resultPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, resultIntent, PendingIntent.FLAG_ONE_SHOT);


            // The builder is kept in the static field; each call to this method starts a new one.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);


            // Display stop button if app is in background
            Intent stopSelf = new Intent(this, RecordingService.class);
            stopSelf.setAction(ACTION_STOP_FOREGROUND_SERVICE);

            if (MainActivity.isForeground) {

                Notification notification = notificationBuilder.setSmallIcon(R.drawable.ic_mic_wh_24dp).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.vinyl))
                        .setContentTitle(resources.getString(R.string.notification_recording)) // title for notification
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT).setCategory(Notification.CATEGORY_SERVICE)
                        .setContentText(mTimerFormat.format(mElapsedSeconds * 1000))
                        .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setMediaSession(mediaSessionCompat.getSessionToken()))
                        .build();
                // Posting with startForeground keeps the service in the foreground state with this
                // notification; later ticks replace it via manager.notify under the same ID.
                startForeground(NOTIFICATION_ID, notification);

            } else {
                PendingIntent pStopSelf = PendingIntent.getService(this, 0, stopSelf, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification notification = notificationBuilder.setSmallIcon(R.drawable.ic_mic_wh_24dp).setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.vinyl))
                        .setContentTitle(resources.getString(R.string.notification_recording)) // title for notification
                        .setPriority(NotificationCompat.PRIORITY_DEFAULT).addAction(R.drawable.stop, resources.getString(R.string.stop_service), pStopSelf).setCategory(Notification.CATEGORY_SERVICE)
                        .setContentText(mTimerFormat.format(mElapsedSeconds * 1000)).setContentIntent(resultPendingIntent)
                        .setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle().setShowActionsInCompactView(0).setMediaSession(mediaSessionCompat.getSessionToken()))
                        .build();
                // The background variant adds the stop action and a content intent that reopens
                // MainActivity.
                startForeground(NOTIFICATION_ID, notification);

            }


        }
    }

}
