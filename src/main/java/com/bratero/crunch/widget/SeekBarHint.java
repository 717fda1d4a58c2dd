/*
 * A SeekBar that reports where its thumb sits each time it draws, so a caller can place a hint
 * next to it.
 */
package com.bratero.crunch.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SeekBarHint extends SeekBar {

    private OnThumbPosChangedListener mOnThumbPosChangedListener;

    public void setOnThumbPosChangedListener(OnThumbPosChangedListener onThumbPosChangedListener) {
        this.mOnThumbPosChangedListener = onThumbPosChangedListener;
    }

    public SeekBarHint(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SeekBarHint(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SeekBarHint(Context context) {
        super(context);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // The thumb's offset across the track. Example: progress 50, max 100, width 300 and thumb
        // offset 10 give 50*280/100 = 140.
        int val = (int) ((float) (getProgress() * (getWidth() - 2 * getThumbOffset())) / getMax());
        if (mOnThumbPosChangedListener != null) {
            // Called before every draw, adding the view's x and half the thumb offset; with the
            // numbers above this gives getX()+145 alongside progress 50.
            mOnThumbPosChangedListener.onPosChanged((int)(getX() + val + getThumbOffset()/2), getProgress());
        }
        super.onDraw(canvas);
    }

    public interface OnThumbPosChangedListener {
        public void onPosChanged(int x, int val);
    }
}
