package com.albenia.soundrecorder.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws the recent amplitude readings as vertical bars centred on the middle line, each scaled to
 * the view's height, the newest at the right.
 */
public class RecorderVisualizerView extends View {

    private static final int LINE_WIDTH = 3;
    private static final int LINE_SCALE = 32767;

    private final List<Float> amplitudes = new ArrayList<>();
    private final Paint linePaint = new Paint();

    public RecorderVisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linePaint.setColor(Color.RED);
        linePaint.setStrokeWidth(LINE_WIDTH);
    }

    /**
     * Keeps the reading; the oldest ones are dropped once the bars fill the width.
     */
    public void addAmplitude(float amplitude) {
        amplitudes.add(amplitude);
        int max = getWidth() / LINE_WIDTH;
        while (max > 0 && amplitudes.size() > max) {
            amplitudes.remove(0);
        }
    }

    public void clear() {
        amplitudes.clear();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int middle = getHeight() / 2;
        float x = getWidth() - amplitudes.size() * LINE_WIDTH;
        for (float amplitude : amplitudes) {
            float half = Math.min(amplitude, LINE_SCALE) / LINE_SCALE * middle;
            canvas.drawLine(x, middle + half, x, middle - half, linePaint);
            x += LINE_WIDTH;
        }
    }
}
