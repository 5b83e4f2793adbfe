/*
 * Lays a SeekBar on its side by measuring it with width and height swapped and rotating the canvas
 * before drawing. It ignores touches and fades out after being shown.
 */
package net.prisario.camera.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn upright, progress growing from bottom to top. It shows the zoom that a drag on
 * the preview sets, so it takes no touches itself.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * Fades the bar to transparent over 500 ms. show posts it, and the next show cancels it.
     */
    private final Runnable fadeOutTask = new Runnable() {
        @Override
        public void run() {
            animate().alpha(0f).setDuration(500);
        }
    };

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measures as a horizontal bar whose length is this view's height, then swaps the result
        // back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent SeekBar lays out its track along h, the vertical length.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating -90 degrees and shifting by the height puts the horizontal bar's left end at
        // the bottom, so progress grows upward.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return false;
    }

    /**
     * Shows the bar at full opacity now; with anim, it fades out 2 s later.
     */
    public void show(boolean anim) {
        // Clearing the pending fade and any running animation lets repeated calls restart the 2 s
        // wait from now.
        removeCallbacks(fadeOutTask);
        animate().cancel();
        setVisibility(VISIBLE);
        setAlpha(1f);
        if (anim) {
            postDelayed(fadeOutTask, 2000);
        }
    }
}
