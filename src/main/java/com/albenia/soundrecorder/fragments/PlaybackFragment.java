/*
 * Builds the playback dialog from a MyRecord passed in the fragment arguments. The dialog's name
 * and length are filled in, and a MediaPlayer is prepared and started on the record's path. The
 * single button toggles the player by asking whether it is playing. The button, the completion
 * listener and onDismiss all share the mediaPlayer field.
 */
package com.albenia.soundrecorder.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.albenia.soundrecorder.MyRecord;
import com.albenia.soundrecorder.R;
import com.albenia.soundrecorder.common.Common;

import java.io.IOException;
import java.util.Locale;

/**
 * Plays one recording: shows its name and length, starts playing when it opens, and its button
 * pauses and resumes. The player is released when the dialog closes.
 */
public class PlaybackFragment extends DialogFragment {
  private static final String TAG = "PlaybackFragment";
  private static final String ARG_ITEM = "recording_item";

  private MediaPlayer mediaPlayer;
  private Button playButton;

  public PlaybackFragment newInstance(MyRecord item) {
    PlaybackFragment fragment = new PlaybackFragment();
    Bundle args = new Bundle();
    // MyRecord is Serializable, so the whole record travels in the arguments and survives the
    // fragment being re-created.
    args.putSerializable(ARG_ITEM, item);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    MyRecord item = (MyRecord) getArguments().getSerializable(ARG_ITEM);
    // The record's name holds the full path, and removing Common.recordingsFolder leaves the file
    // name. The length in seconds shows as minutes and seconds: 65 gives 1 and 5, so 01:05.
    @SuppressLint("InflateParams") View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_playback, null);
    ((TextView) view.findViewById(R.id.playback_name)).setText(item.getName().replace(Common.recordingsFolder, ""));
    ((TextView) view.findViewById(R.id.playback_length)).setText(
        String.format(Locale.getDefault(), "%02d:%02d", item.getSize() / 60, item.getSize() % 60));
    playButton = view.findViewById(R.id.playback_button);
    playButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The state is read from the player at each click, so the label follows both pauses and
        // the end of playback.
        if (mediaPlayer.isPlaying()) {
          mediaPlayer.pause();
          playButton.setText(R.string.play);
        } else {
          mediaPlayer.start();
          playButton.setText(R.string.pause);
        }
      }
    });

    mediaPlayer = new MediaPlayer();
    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mp) {
        playButton.setText(R.string.play);
      }
    });
    try {
      mediaPlayer.setDataSource(item.getName());
      // prepare() is synchronous, so start() runs only on a ready player; if the file cannot be
      // read, the label offers play instead of pause.
      mediaPlayer.prepare();
      mediaPlayer.start();
    } catch (IOException e) {
      Log.d(TAG, "onCreateDialog: prepare() failed " + e);
      playButton.setText(R.string.play);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
    builder.setView(view);
    return builder.create();
  }

  @Override
  public void onDismiss(DialogInterface dialog) {
    super.onDismiss(dialog);
    if (mediaPlayer != null) {
      mediaPlayer.release();
      // Clearing the field keeps a later dismiss from releasing the player a second time.
      mediaPlayer = null;
    }
  }
}
