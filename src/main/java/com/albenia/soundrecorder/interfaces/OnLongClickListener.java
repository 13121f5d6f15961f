/*
 * Callback contract handing implementers the int position of a long click.
 */
package com.albenia.soundrecorder.interfaces;

public interface OnLongClickListener {
    void onLongClick(int position);
}
