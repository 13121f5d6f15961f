/*
 * Callback contract handing implementers the new timer value as whole seconds.
 */
package com.albenia.soundrecorder.interfaces;

public interface OnTimerChangedListener {
    void onTimerChanged(int seconds);
}
