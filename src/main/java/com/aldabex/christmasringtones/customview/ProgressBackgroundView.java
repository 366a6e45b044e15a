/*
 * Draws a rectangle in the progress colour from the left edge, as wide as progress times the
 * view's width.
 */
package com.aldabex.christmasringtones.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.aldabex.christmasringtones.R;

/**
 * A cell's background that fills the given fraction (0 to 1) of its width.
 */
public class ProgressBackgroundView extends View {
    private final Paint paint = new Paint();
    private float progress;

    public ProgressBackgroundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(ContextCompat.getColor(context, R.color.progress));
    }

    /**
     * invalidate schedules onDraw, so a new value shows on the next frame.
     */
    public void setProgress(float progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Example: progress 0.25 on a view 400 px wide fills x from 0 to 100; progress 0 draws
        // nothing.
        canvas.drawRect(0, 0, getWidth() * progress, getHeight(), paint);
    }
}
