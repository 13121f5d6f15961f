package com.albenia.soundrecorder.interfaces;

/**
 * Callback invoked when an item is clicked.
 **/
public interface OnItemClickListener {
    /**
     * position identifies the clicked item within its list.
     */
    void onItemClick(int position);
}
