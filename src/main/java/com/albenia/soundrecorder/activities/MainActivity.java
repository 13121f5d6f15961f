/*
 * Runs the recorder's main screen: it starts and stops a recording service through intents, shows
 * live recording status from broadcasts, and lists the audio files in the SoundRecorder folder on
 * external storage. onCreate picks the language and checks permissions, and init then builds the
 * views and the list adapter; no other view work can happen until init has run. The record button
 * toggles onRecord, which sends a start or stop action to the service and registers or unregisters
 * two receivers: "COUNTDOWN_UPDATED" drives the chronometer and the animated prompt, and
 * "SOUND_LEVEL" drives the dB text, the level bar and the visualizer. The lifecycle callbacks
 * register these receivers again while the service runs and unregister them on leaving. The
 * records list is shared with FileRecordsAdapter; loadFiles rebuilds it, and rename and delete
 * change it by position.
 */
package com.albenia.soundrecorder.activities;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;
import android.os.StrictMode;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.ConfigurationCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.melnykov.fab.FloatingActionButton;
import com.albenia.soundrecorder.MyRecord;
import com.albenia.soundrecorder.MySharedPreferences;
import com.albenia.soundrecorder.R;
import com.albenia.soundrecorder.RecordingService;
import com.albenia.soundrecorder.adapters.FileRecordsAdapter;
import com.albenia.soundrecorder.common.Common;
import com.albenia.soundrecorder.common.LocaleHelper;
import com.albenia.soundrecorder.customview.RecorderVisualizerView;
import com.albenia.soundrecorder.fragments.PlaybackFragment;
import com.albenia.soundrecorder.interfaces.OnDeleteClickListener;
import com.albenia.soundrecorder.interfaces.OnItemClickListener;
import com.albenia.soundrecorder.interfaces.OnLongClickListener;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final String TAG = "MainActivity";
    private static final int NOTIFICATION_ID = 123;
    /**
     * Request code passed to ActivityCompat.requestPermissions; onRequestPermissionsResult only
     * handles results that carry this code.
     */
    private static final int REQUEST_ID_MULTIPLE_PERMISSIONS = 321;
    /**
     * Set as the intent action in onRecord, which uses the same service intent for both start and
     * stop; only the action tells them apart.
     */
    public static final String ACTION_START_FOREGROUND_SERVICE = "ACTION_START_FOREGROUND_SERVICE";
    public static final String ACTION_STOP_FOREGROUND_SERVICE = "ACTION_STOP_FOREGROUND_SERVICE";
    FloatingActionButton record;
    TextView textPath;
    TextView textFree;
    TextView textDb;
    TextView recordPrompt;
    LinearLayout linearLayoutProgress;
    /**
     * Selects the prompt suffix and the button colour on each chronometer tick, cycling 0, 1, 2, 3
     * and back to 0; onRecord sets it back to 0 on stop.
     */
    int recordPromptCount = 0;
    /**
     * Value passed to onRecord on the next click and then flipped, so true means the next click
     * starts a recording; onStart sets it to false when the service is already running.
     */
    boolean startRecording = true;
    Chronometer chronometer;
    ProgressBar progressBar;
    ImageView refreshList;
    Toolbar toolbar;
    private RecorderVisualizerView visualizerView;
    /**
     * Localized Resources from LocaleHelper.setLocale; every user-visible string is read through
     * this object so text follows the chosen app language rather than the device locale.
     */
    Resources resources;
    /**
     * Language code last applied, "en" or "bg" once setupLanguage has run; languageChanged
     * compares the stored preferences against it.
     */
    private String lang = "";
    long timeWhenPaused = 0L;
    private boolean isRunningChronometer = false;
    private RecyclerView recyclerFiles;
    /**
     * Static so other classes can read it without an instance; it is set true in onCreate, onStart
     * and onResume and false in onPause, onStop and onDestroy.
     */
    static public boolean isForeground;
    /**
     * Single list instance handed to the adapter; loadFiles clears and refills this same object,
     * so the adapter sees the new contents once notified.
     */
    private List<MyRecord> records = new ArrayList<>();
    private FileRecordsAdapter mFileViewerAdapter;
    /**
     * Number of files found by the last loadFiles; onRecord sends it to the service as the
     * "filesCount" string extra and resets it to 0 on stop.
     */
    int fileNumber = 0;

    /**
     * Registered for "COUNTDOWN_UPDATED"; each broadcast resyncs the chronometer with the
     * service's elapsed time and keeps it running.
     */
    private BroadcastReceiver uiUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getExtras().get("countdown") != null) {
                // The extra must be an Integer count of seconds, or the cast throws; for example
                // 75 gives 75000 ms, so the base moves 75 s into the past and the chronometer
                // shows 01:15.
                long millisecondsUp =  (Integer) intent.getExtras().get("countdown") * 1000;
                chronometer.setBase(SystemClock.elapsedRealtime()-millisecondsUp);
            }

            // The listener is replaced on every broadcast, and recordPromptCount carries over
            // between them: 0 shows "." in red, 1 ".." in green, 2 "..." in yellow, and 3 "...."
            // in magenta and sets -1, which the increment below turns back to 0.
            chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
                @Override
                public void onChronometerTick(Chronometer chronometer) {
                    if (recordPromptCount == 0) {
                        recordPrompt.setText(resources.getString(R.string.record_in_progress) + ".");
                        record.setColorNormal(Color.RED);
                    }
                    if (recordPromptCount == 1) {
                        recordPrompt.setText(resources.getString(R.string.record_in_progress) + "..");
                        record.setColorNormal(Color.GREEN);
                    }
                    if (recordPromptCount == 2) {
                        recordPrompt.setText(resources.getString(R.string.record_in_progress) + "...");
                        record.setColorNormal(Color.YELLOW);
                    }
                    if (recordPromptCount == 3) {
                        recordPrompt.setText(resources.getString(R.string.record_in_progress) + "....");
                        record.setColorNormal(Color.MAGENTA);
                        recordPromptCount = -1;
                    }
                    recordPromptCount++;
                }
            });
            // Called on every broadcast; the chronometer keeps ticking from whatever base was just
            // set.
            chronometer.start();
            isRunningChronometer = true;
        }
    };
    /**
     * Registered for "SOUND_LEVEL"; the "soundLevel" extra must be a boxed Double, since it is
     * cast from Object and unboxed.
     */
    private BroadcastReceiver soundLevel = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("soundLevel")) {
                double value = (double) intent.getExtras().get("soundLevel");

                // Scales the amplitude to the bar's range, for example 7000 / 350 = 20; values
                // above 35000 give more than 100 and are clamped below.
                double percentage = value / 350;
                // A zero reading leaves the previous display untouched and keeps log10(0), which
                // is negative infinity, out of the dB text.
                if (value != 0) {
                    textDb.setVisibility(View.VISIBLE);
                    linearLayoutProgress.setVisibility(View.VISIBLE);

                    // Decibels relative to the full scale of 32767, so readings below that give a
                    // negative value.
                    double valDB = 20 * Math.log10(value / 32767);
                    // The int cast truncates toward zero, for example -20.9 dB is shown as -20 dB;
                    // a value of 3276.7 is one tenth of full scale and gives log10(0.1) * 20 = -20
                    // dB.
                    textDb.setText(resources.getString(R.string.sound_level) + " " + (int) (valDB) + " dB");
                    if (percentage > 100) percentage = 100;
                    progressBar.setProgress((int) percentage);
                    // The visualizer gets 80% of the raw amplitude, and invalidate makes it redraw
                    // with the new sample.
                    visualizerView.addAmplitude((float) value * 0.8f);
                    visualizerView.invalidate();
                }
            }
        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // The base context is wrapped by LocaleHelper before the activity uses it, so resources
        // loaded from this context follow the app's language.
        super.attachBaseContext(LocaleHelper.onAttach(newBase));
    }

    /**
     * Decides the app language: the device's system locale is used only when neither preference is
     * set, an English preference gives "en", and a Bulgarian preference overrides both.
     */
    private void setupLanguage() {
        if (!MySharedPreferences.getBulgarianLanguage(this)
                && !MySharedPreferences.getEnglishLanguage(this)) {
            Locale current = ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0);
            lang = current.getLanguage();
        }
        if (MySharedPreferences.getEnglishLanguage(this)) {
            lang = "en";
        }
        if (MySharedPreferences.getBulgarianLanguage(this)) {
            lang = "bg";
        }
        if (lang.equals("en")) {
            MySharedPreferences.setEnglishLanguage(MainActivity.this, true);
        }

        // Only "bg" is kept; any other code, for example "fr" from the device locale, becomes "en"
        // and is stored, so after this runs one of the two preferences has been written as true.
        if (lang.equals("bg")) {
            MySharedPreferences.setBulgarianLanguage(MainActivity.this, true);
        } else {
            lang = "en";
            MySharedPreferences.setEnglishLanguage(MainActivity.this, true);
        }
    }

    /**
     * Reapplies the language to every static text on screen; it dereferences views found in init,
     * so it is called from init and from onResume when the language changed.
     */
    private void setupTexts() {
        // The language comes from Common.setLanguage here rather than from setupLanguage, and the
        // rebuilt resources below replace the ones made in onCreate.
        lang = Common.setLanguage(this);

        resources = LocaleHelper.setLocale(this, lang).getResources();
        textPath.setText(Environment.getExternalStorageDirectory() + "/SoundRecorder");
        // Returning to the screen during a recording shows the in-progress prompt instead of the
        // idle prompt.
        if (isMyServiceRunning()) {
            recordPrompt.setText(resources.getString(R.string.record_in_progress) + "....");
        } else {
            recordPrompt.setText(resources.getString(R.string.record_prompt));
        }

        if (toolbar != null)
            toolbar.setTitle(resources.getString(R.string.app_name));
        getFreeSpaceInternal();
        // Makes the list rebind its rows after the language switch; the null check covers calls
        // made before init created the adapter.
        if (mFileViewerAdapter != null)
            mFileViewerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before resources is built below, so the permission dialog is already shown in the
        // chosen language.
        setupLanguage();

        isForeground = true;

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        resources = LocaleHelper.setLocale(this, lang).getResources();
        // Without both permissions only the explanation dialog is shown; the screen is not built
        // until a granted result arrives in onRequestPermissionsResult.
        if (!hasPermissions()) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(MainActivity.this);
            dialogBuilder.setMessage(resources.getString(R.string.needs_permissions));
            dialogBuilder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    requestPermissions();
                }
            });
            dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    requestPermissions();
                }
            });
            AlertDialog alert = dialogBuilder.create();
            alert.show();
        } else {
            init();
        }
    }

    /**
     * Builds the whole screen: it sets the layout, looks up every view field, loads a banner ad,
     * sets up the toolbar and texts, and wires the record button and the file list with its three
     * callbacks.
     */
    public void init() {
        setContentView(R.layout.activity_main);
        visualizerView = findViewById(R.id.visualizer);
        chronometer = findViewById(R.id.chronometer);
        recordPrompt = findViewById(R.id.recording_status);
        textPath = findViewById(R.id.text_path);
        record = findViewById(R.id.record_button);
        linearLayoutProgress = findViewById(R.id.lrsound);
        textFree = findViewById(R.id.text_free);
        textDb = findViewById(R.id.text_db);
        progressBar = findViewById(R.id.sound_level);
        refreshList = findViewById(R.id.refresh);
        toolbar = findViewById(R.id.toolbar);

        // The Mobile Ads SDK is initialized with the application id string and a default ad
        // request is loaded into the banner view.
        AdRequest adRequest = new AdRequest.Builder().build();
        MobileAds.initialize(this,
                "ca-app-pub-0000000000000000~0000000000");
        AdView mAdView = findViewById(R.id.adView);
        mAdView.loadAd(adRequest);

        if (toolbar != null) {
            toolbar.setPopupTheme(R.style.ThemeOverlay_AppCompat_Light);
            toolbar.setOverflowIcon(ContextCompat.getDrawable(this, R.drawable.ic_more_vert_24dp));
            toolbar.setTitle(resources.getString(R.string.app_name));
            setSupportActionBar(toolbar);
        }
        setupTexts();
        getFreeSpaceInternal();

        recyclerFiles = findViewById(R.id.recycler_files);
        // Tells RecyclerView that item changes do not resize the list view itself, so it can skip
        // a full relayout on each change.
        recyclerFiles.setHasFixedSize(true);
        refreshList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A reload is not started while the list is scrolling.
                if(recyclerFiles.getScrollState() == RecyclerView.SCROLL_STATE_IDLE){
                    new LoadFilesTask().execute();
                }
            }
        });

        record.setColorNormal(getResources().getColor(R.color.colorPrimary));
        record.setColorPressed(getResources().getColor(R.color.colorPrimaryDark));
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The first click passes true and starts recording; the flag then flips, so the
                // next click passes false and stops it.
                onRecord(startRecording);
                startRecording = !startRecording;
            }
        });
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Reverse layout with stack-from-end draws the last entry of records, the newest file
        // after loadFiles' oldest-first sort, at the top.
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        recyclerFiles.setLayoutManager(linearLayoutManager);
        recyclerFiles.setItemAnimator(new DefaultItemAnimator());
        // Long click opens a rename, delete or share menu, and a plain click opens playback; both
        // are refused with a toast while the recording service runs. The row's delete callback
        // opens the delete confirmation without that check.
        mFileViewerAdapter = new FileRecordsAdapter(this, records, new OnLongClickListener() {
            @Override
            public void onLongClick(final int position) {

                if (MainActivity.this.isMyServiceRunning()) {
                    Toast.makeText(MainActivity.this, resources.getString(R.string.record_no_click), Toast.LENGTH_SHORT).show();
                } else {
                    ArrayList<String> dialogListAction = new ArrayList<String>();
                    dialogListAction.add(resources.getString(R.string.dialog_file_rename));
                    dialogListAction.add(resources.getString(R.string.dialog_file_delete));
                    dialogListAction.add(resources.getString(R.string.dialog_file_share));
                    // The order of the labels fixes the item indexes the click handler below
                    // tests: 0 is rename, 1 is delete and 2 is share.
                    CharSequence[] cs = dialogListAction.toArray(new CharSequence[dialogListAction.size()]);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this, R.style.AlertDialog);
                    builder.setTitle(resources.getString(R.string.dialog_title_options));
                    builder.setItems(cs, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            if (item == 0) {
                                // The position captured at long-click time selects the record; its
                                // name holds the file's absolute path.
                                renameFileDialog(records.get(position).getName(), position);
                            }
                            if (item == 1) {
                                deleteFileDialog(records.get(position).getName(), position);
                            }
                            if (item == 2) {
                                shareFileDialog(records.get(position).getName());
                            }
                        }
                    });
                    builder.setCancelable(true);
                    builder.setNegativeButton(resources.getString(R.string.dialog_action_cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = builder.create();
                    Window window = alertDialog.getWindow();
                    int color = getResources().getColor(R.color.colorTransp);
                    // The dialog window gets a background in the colorTransp resource colour.
                    window.setBackgroundDrawable(new ColorDrawable(color));

                    alertDialog.show();
                }
            }
        }, new OnItemClickListener() {
            @Override
            public void onItemClick(final int position) {
                if (MainActivity.this.isMyServiceRunning()) {
                    Toast.makeText(MainActivity.this, resources.getString(R.string.record_no_click), Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        // Shows the playback dialog for the tapped record; any exception while
                        // creating or showing it is only logged, and nothing is shown.
                        new PlaybackFragment().newInstance(records.get(position))
                                .show(getSupportFragmentManager().beginTransaction(), "dialog_playback");

                    } catch (Exception e) {
                        Log.d(TAG, "onClick: Exception " + e);
                    }
                }
            }
        }, new OnDeleteClickListener() {
            @Override
            public void onDeleteClick(int position) {
                deleteFileDialog(records.get(position).getName(), position);
            }
        });
        mFileViewerAdapter.setHasStableIds(false);
        // Hands the shared list to the adapter before it is attached; the list is still empty here
        // until a load runs from onResume or the refresh button.
        mFileViewerAdapter.animateTo(records);
        recyclerFiles.setAdapter(mFileViewerAdapter);
    }

    /**
     * Builds a code from the preferences alone, with Bulgarian winning when both are set; with
     * neither set the code stays "", which never equals this.lang once setupLanguage has set it to
     * "en" or "bg", so the result is true.
     */
    public boolean languageChanged() {
        String lang = "";
        if (MySharedPreferences.getEnglishLanguage(MainActivity.this))
            lang = "en";

        if (MySharedPreferences.getBulgarianLanguage(MainActivity.this))
            lang = "bg";

        if (!lang.equals(this.lang)) {
            return true;
        }
        return false;
    }

    /**
     * Requests only what is still missing; below API 23 nothing is requested.
     */
    public void requestPermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int recordPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (recordPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[0]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        }
    }

    /**
     * Below API 23 the list stays empty, so this returns true without checking.
     */
    public boolean hasPermissions() {
        int writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int recordPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO);

        List<String> listPermissionsNeeded = new ArrayList<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (recordPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.RECORD_AUDIO);
            }
        }
        if (!(listPermissionsNeeded.size() > 0)) {
            return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestcode, String[] permissions, int[] grantResults) {
        switch (requestcode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS:
                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        Toast.makeText(getApplicationContext(), resources.getString(R.string.permissions), Toast.LENGTH_SHORT).show();
                        MainActivity.this.finish();
                    } else {
                        init();
                    }
                }
                break;
        }
    }

    public void shareFileDialog(String oldPath) {
        Intent share = new Intent();
        share.setAction(Intent.ACTION_SEND);
        share.putExtra(Intent.EXTRA_STREAM,
                Uri.fromFile(new File(oldPath)));
        share.setType("audio/mp4");
        share.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(share, getText(R.string.send_to)));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A language picked in SettingsActivity takes effect here when the user comes back.
        if (languageChanged()) {
            setupTexts();
            getFreeSpaceInternal();
        }
        if (!RecordingService.isRunning) {
            if (progressBar != null) {
                progressBar.setProgress(0);
            }
            recordPromptCount = 0;
            if (visualizerView != null)
                visualizerView.clear();
            timeWhenPaused = 0;
            if (uiUpdated != null) {
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered, which is the usual case here after onPause; the catch
                    // absorbs it.
                    unregisterReceiver(uiUpdated);
                    unregisterReceiver(soundLevel);
                } catch (Exception e) {
                    Log.d(TAG, "onResume: Exception " + e.getMessage() );
                }
            }
            // A null chronometer means init has not run yet, for example while permissions are
            // pending, so the view reset and the reload are skipped.
            if (chronometer != null) {
                chronometer.stop();
                chronometer.setBase(SystemClock.elapsedRealtime());
                record.setImageResource(Common.BTN_START);
                recordPrompt.setText(resources.getString(R.string.record_prompt));
                record.setColorNormal(getResources().getColor(R.color.colorPrimary));
                startRecording = true;
                new LoadFilesTask().execute();
                textDb.setVisibility(View.INVISIBLE);
                linearLayoutProgress.setVisibility(View.INVISIBLE);
                mFileViewerAdapter.notifyDataSetChanged();
                recyclerFiles.smoothScrollToPosition(records.size());
            }
        } else {
            // While a recording runs the list is only loaded if it is still empty, so existing
            // rows are not rebuilt mid-recording.
            if (records != null && records.size() == 0) {
                new LoadFilesTask().execute();
            }
        }
        isForeground = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        isForeground = true;
        // When the service is already running the button shows the stop state, the next click
        // stops, and both receivers are registered again so the chronometer and level display
        // resume.
        if (isMyServiceRunning()) {
            startRecording = false;
            record.setImageResource(Common.BTN_STOP);
            registerReceiver(soundLevel, new IntentFilter("SOUND_LEVEL"));
            registerReceiver(uiUpdated, new IntentFilter(
                    "COUNTDOWN_UPDATED"));
        }
    }

    /**
     * Scans the running services reported by ActivityManager for one whose class name equals
     * RecordingService's, returning on the first match.
     */
    public boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (RecordingService.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.settings) {
            startActivity(new Intent(MainActivity.this, SettingsActivity.class));
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Start and stop both go through startForegroundService on API 26 and later, or startService
     * before that, differing only in the intent action.
     */
    public void onRecord(boolean start) {
        if (start) {
            Intent intent = new Intent(this, RecordingService.class);
            // The file count is sent as a String, not an int, so the service must read it as a
            // string extra.
            intent.putExtra("filesCount", String.valueOf(fileNumber));

            intent.setAction(ACTION_START_FOREGROUND_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Toast.makeText(this, resources.getString(R.string.toast_recording_start), Toast.LENGTH_SHORT).show();
                startForegroundService(intent);
            } else {
                Toast.makeText(this, resources.getString(R.string.toast_recording_start), Toast.LENGTH_SHORT).show();
                startService(intent);
            }
            File folder = new File(Environment.getExternalStorageDirectory() + "/SoundRecorder");
            // mkdir creates only the last path segment, so the folder is made directly under the
            // external storage root; an existing folder is left as it is.
            if (!folder.exists()) {
                folder.mkdir();
            }
            isRunningChronometer = false;
            // The receivers are registered only after the service start is requested; broadcasts
            // sent before this point are not received.
            registerReceiver(uiUpdated, new IntentFilter(
                    "COUNTDOWN_UPDATED"));
            registerReceiver(soundLevel, new IntentFilter("SOUND_LEVEL"));
            // Keeps the display on while recording; the stop branch clears the same flag.
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);


            recordPrompt.setText(resources.getString(R.string.record_in_progress));
            record.setImageResource(Common.BTN_STOP);
            // Moves the counter from 0 to 1, so the first tick shows ".." in green.
            recordPromptCount++;

        } else {
            Intent intent = new Intent(this, RecordingService.class);
            intent.setAction(ACTION_STOP_FOREGROUND_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }

            // Both unregister calls share one try, so an exception from the first skips the
            // second; they are registered and unregistered together everywhere in this class.
            try {
                if (uiUpdated != null) {
                    unregisterReceiver(uiUpdated);
                    unregisterReceiver(soundLevel);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            textDb.setVisibility(View.INVISIBLE);
            linearLayoutProgress.setVisibility(View.INVISIBLE);
            chronometer.stop();
            chronometer.setBase(SystemClock.elapsedRealtime());
            progressBar.setProgress(0);
            recordPromptCount = 0;
            record.setColorNormal(getResources().getColor(R.color.colorPrimary));
            record.setImageResource(Common.BTN_START);
            if (visualizerView != null)
                visualizerView.clear();
            timeWhenPaused = 0;
            recordPrompt.setText(resources.getString(R.string.record_prompt));
            isRunningChronometer = false;
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            fileNumber = 0;

            // new Handler() binds to the looper of the calling thread, which is the main thread
            // for a button click, so the reload and list updates run there 200 ms later rather
            // than immediately.
            new Handler().postDelayed(new Runnable() {

                @Override
                public void run() {
                    loadFiles();
                    mFileViewerAdapter.notifyDataSetChanged();
                    recyclerFiles.smoothScrollToPosition(records.size());
                }
            }, 200);
        }
    }

    /**
     * Rebuilds records from the SoundRecorder folder on the calling thread; every caller in this
     * class runs it on the main thread, and each file's duration is read from its media metadata.
     */
    private void loadFiles() {
        records.clear();
        fileNumber = 0;
        int count;
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
        File folder = new File(Environment.getExternalStorageDirectory() + "/SoundRecorder");
        // listFiles returns null when the folder is missing or is not a directory; records then
        // stays empty and fileNumber stays 0.
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File object1, File object2) {
                    // Compares with greater-than and less-than instead of subtracting the two
                    // longs, so extreme timestamps cannot overflow; the order is oldest first, and
                    // Arrays.sort on objects keeps files with equal times in listing order.
                    if (object1.lastModified() > object2.lastModified()) {
                        return 1;
                    } else if (object1.lastModified() < object2.lastModified()) {
                        return -1;
                    } else {
                        return 0;
                    }
                }

            });
        }
        // One retriever is reused for every file and released once after the loop.
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        if (files != null && files.length > 0) {
            for (int j = 0; j < files.length; j++) {
                MyRecord record = new MyRecord();
                record.setName(files[j].getAbsolutePath());
                try {
                    mediaMetadataRetriever.setDataSource(this.getApplicationContext(), Uri.parse(files[j].getAbsolutePath()));
                    String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    // The duration is in milliseconds; a missing value or any RuntimeException,
                    // including a NumberFormatException from parseInt, gives 0.
                    count = 0;
                    if (durationStr != null)
                        count = Integer.parseInt(durationStr);
                } catch (RuntimeException ex) {
                    ex.getMessage();
                    count = 0;
                }
                // Integer division keeps whole seconds, for example "65432" ms gives 65.
                record.setSize(count / 1000);

                // The file's last-modified time is formatted numerically with date, year and time
                // in the context's locale.
                record.setDateAdded(DateUtils.formatDateTime(this, files[j].lastModified(),
                        DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE
                                | DateUtils.FORMAT_SHOW_YEAR | DateUtils.FORMAT_SHOW_TIME));
                records.add(record);
                fileNumber++;
            }
        }
        // release() declares IOException from API 29 on.
        try {
            mediaMetadataRetriever.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering here and in onStop and onPause is repeated on purpose, since any of them
        // may run first; a receiver that is already unregistered throws, and the catch absorbs it.
        try {
            unregisterReceiver(uiUpdated);
            unregisterReceiver(soundLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isForeground = false;
    }

    @Override
    public void onStop() {
        super.onStop();
        isForeground = false;
        try {
            unregisterReceiver(uiUpdated);
            unregisterReceiver(soundLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onPause() {
        try {
            unregisterReceiver(uiUpdated);
            unregisterReceiver(soundLevel);
        } catch (Exception e) {
            e.printStackTrace();
        }
        isForeground = false;
        super.onPause();
    }

    /**
     * Prefills the field with the bare name: Common.recordingsFolder is removed and the last
     * dot-suffix cut, so "take.mp4" becomes "take".
     */
    public void renameFileDialog(final String name, final int position) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);

        LayoutInflater inflater = LayoutInflater.from(this);
        final View dialogLayoutRename = inflater.inflate(R.layout.dialog_rename_file, null);
        final EditText input = dialogLayoutRename.findViewById(R.id.new_name);
        input.setText(name.replace(Common.recordingsFolder, "").replaceAll("\\.[^.]*$", ""));

        builder.setTitle(resources.getString(R.string.dialog_title_rename) + "                            ");
        builder.setCancelable(true);

        builder.setPositiveButton(resources.getString(R.string.dialog_action_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // ".mp4" is always appended to the trimmed input, for example "  take2
                            // " becomes "take2.mp4"; input that is empty after trimming is
                            // rejected with a toast.
                            String newName = input.getText().toString().trim() + ".mp4";
                            if (!input.getText().toString().trim().equals("")) {
                                // Passes the original name, which is the full path, and the list
                                // position, so rename can update the same row.
                                rename(name, newName, position);
                            } else {
                                Toast.makeText(MainActivity.this, "File name can't be empty!", Toast.LENGTH_SHORT).show();
                                dialog.cancel();
                            }
                        } catch (Exception e) {
                            Log.d(TAG, "onClick: exception " + e);
                        }
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(resources.getString(R.string.dialog_action_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        builder.setView(dialogLayoutRename);
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorTransp)));

        alertDialog.show();
    }

    /**
     * The target is always built in the SoundRecorder folder from newName; an existing target
     * gives the exists toast, a successful renameTo updates that record's path and redraws only
     * its row, and a failed renameTo shows nothing.
     */
    public void rename(String oldName, String newName, int position) {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/SoundRecorder/" + newName;
        File file = new File(oldName);
        File newFile = new File(path);
        if (newFile.exists() && !file.isDirectory()) {
            Toast.makeText(this, resources.getString(R.string.toast_file_exists, newName), Toast.LENGTH_SHORT).show();
        } else {
            if (file.renameTo(newFile)) {
                Toast.makeText(this, "File renamed", Toast.LENGTH_SHORT).show();
                records.get(position).setName(newFile.getAbsolutePath());
                mFileViewerAdapter.notifyItemChanged(position);
            }
        }
    }

    public void deleteFileDialog(final String name, final int position) {
        String folderPath = Environment.getExternalStorageDirectory() + "/SoundRecorder/";

        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AlertDialog);
        // The title shows the bare file name, for example ".../SoundRecorder/take.mp4" becomes
        // "take.mp4".
        builder.setTitle(resources.getString(R.string.confirm_delete) + "\n" + name.replace(folderPath, ""));
        builder.setMessage(resources.getString(R.string.dialog_text_delete));
        builder.setCancelable(true);

        builder.setPositiveButton(resources.getString(R.string.dialog_action_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            deleteMediaFile(name, position);
                        } catch (Exception e) {
                            Log.d(TAG, "onClick: exception " + e);
                        }
                        dialog.cancel();
                    }
                });

        builder.setNegativeButton(resources.getString(R.string.dialog_action_no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.colorTransp)));
        alertDialog.show();
    }

    /**
     * Deletes only an existing regular file; after a successful delete the adapter drops the row
     * at position, and a failed delete shows nothing.
     */
    private void deleteMediaFile(String filePath, int position)
    {
        File file = new File(filePath);

        if(file.exists() && !file.isDirectory())
        {
            if(file.delete())
            {
                Toast.makeText(this, resources.getString(R.string.file_deleted), Toast.LENGTH_SHORT).show();
                mFileViewerAdapter.delete(position);
                mFileViewerAdapter.notifyItemRemoved(position);
                mFileViewerAdapter.notifyDataSetChanged();
            }
        } else {
            // A missing path or a directory gives the delete error toast with the path appended.
            Toast.makeText(this, resources.getString(R.string.delete_error) + filePath, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows free space on the filesystem holding Environment.getDataDirectory(), in GB above 1024
     * MB and otherwise in MB with a colour by size.
     */
    public void getFreeSpaceInternal() {
        String path;
        float tmpFree;
        long availableBlocks;
        long blockSize;
        long tmpTotal;
        long totalBlocks;
        File dataDirectory = Environment.getDataDirectory();
        if ((dataDirectory != null) && (dataDirectory.exists())
                && ((path = dataDirectory.getPath()) != null) && (path.length() > 0)) {
            StatFs statFs = null;
            try {
                statFs = new StatFs(path);
            } catch (IllegalArgumentException e) {
            }
            if (statFs != null) {
                // getAvailableBytes exists from API 18; the NoSuchMethodError catch and the else
                // branch both fall back to available blocks times block size, computed in long
                // before it is stored in the float.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    try {
                        tmpTotal = statFs.getTotalBytes();
                    } catch (NoSuchMethodError e1) {
                        blockSize = statFs.getBlockSize();
                        totalBlocks = statFs.getBlockCount();
                        tmpTotal = totalBlocks * blockSize;
                    }
                    try {
                        tmpFree = statFs.getAvailableBytes();
                    } catch (NoSuchMethodError e2) {
                        blockSize = statFs.getBlockSize();
                        availableBlocks = statFs.getAvailableBlocks();
                        tmpFree = availableBlocks * blockSize;
                    }
                } else {
                    totalBlocks = statFs.getBlockCount();
                    blockSize = statFs.getBlockSize();
                    availableBlocks = statFs.getAvailableBlocks();
                    tmpFree = availableBlocks * blockSize;
                }
            }
            else {
                // A missing directory or a StatFs constructor failure gives 0, which is shown as
                // "0.0 MB" in red.
                tmpFree = 0;
            }
        }
        else {
            tmpFree = 0;
        }

        // For example 5,368,709,120 bytes is 5120 MB, which is over 1024, so it shows 5120 / 1024
        // = 5.0 GB rounded to two decimals through round(x * 100) / 100.
        float freeSpace = tmpFree / 1024 / 1024;
        if (freeSpace > 1024) {
            double number = Math.round((freeSpace / 1024) * 100);
            number = number/100;
            textFree.setText(resources.getString(R.string.free) + " " + number + " GB");
            textFree.setTextColor(getResources().getColor(R.color.colorGreen));
        } else {
            double newFreeSpace = Math.round(freeSpace * 100);
            newFreeSpace = newFreeSpace/100;
            // For example 180.456 MB rounds to 180.46, which is below 250 but not below 100, so it
            // is shown in yellow.
            if(newFreeSpace < 100){
                textFree.setTextColor(getResources().getColor(R.color.colorRed));
            }
            else if(newFreeSpace < 250){
                textFree.setTextColor(getResources().getColor(R.color.colorYellow));
            }
            else {
                textFree.setTextColor(getResources().getColor(R.color.colorGreen));
            }
            textFree.setText(resources.getString(R.string.free) + " " + newFreeSpace + " MB");
        }
    }

    /**
     * Rebuilds the list in onPostExecute, on the main thread, since the adapter holds records and
     * the main thread reads it.
     */
    private class LoadFilesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // No work is done off the main thread; the task only defers the reload to
            // onPostExecute.
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // The whole reload, including the metadata read for every file, runs here on the main
            // thread before the adapter is animated to the new list and attached again.
            loadFiles();
            mFileViewerAdapter.animateTo(records);
            recyclerFiles.setAdapter(mFileViewerAdapter);
        }
    }
}
