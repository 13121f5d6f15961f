/*
 * Callback contract handing implementers the int position of a delete click.
 */
package com.albenia.soundrecorder.interfaces;

public interface OnDeleteClickListener {

  void onDeleteClick(int position);


}
