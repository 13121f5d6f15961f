/*
 * Shows the help dialog: inflates a layout, fills its text view with the help message and wraps it
 * in a styled AlertDialog whose neutral OK button only closes it.
 */
package com.albenia.soundrecorder.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.TextView;

import com.albenia.soundrecorder.R;
import com.albenia.soundrecorder.common.Common;
import com.albenia.soundrecorder.common.LocaleHelper;

public class HelpFragment extends DialogFragment {
  private static final String TAG = "HelpFragment";
  TextView textView;
  Resources resources;

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    @SuppressLint("InflateParams") View view = requireActivity().getLayoutInflater().inflate(R.layout.fragment_help, null);
    textView = view.findViewById(R.id.text_help);

    // The message comes from the resources of whatever LocaleHelper.setLocale returns for the
    // language Common.setupLanguage gives, so it follows the chosen language. The title below uses
    // the fragment's own getString instead.
    resources = LocaleHelper.setLocale(getActivity(), Common.setupLanguage(getActivity())).getResources();
    textView.setText(resources.getString(R.string.help_message));

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AlertDialog);
    builder.setView(view).setTitle(getString(R.string.help)).setNeutralButton(android.R.string.ok, null);
    return builder.create();
  }
}
