/*
 * Builds the about dialog by inflating a layout, writing the fixed version text "1.70" into its
 * text view and wrapping it in a styled AlertDialog whose neutral OK button has no listener and so
 * only closes it.
 */
package com.albenia.soundrecorder.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.albenia.soundrecorder.R;

public class AboutFragment extends DialogFragment {
  TextView version;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // The parent is null because the AlertDialog supplies the container, so the lint warning about
    // it is suppressed.
    @SuppressLint("InflateParams") View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_about, null);
    version = view.findViewById(R.id.version);
    version.setText("1.70");
    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
    builder.setView(view).setNeutralButton(android.R.string.ok, null);
    return builder.create();
  }
}
