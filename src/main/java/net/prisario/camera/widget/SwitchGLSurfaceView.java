/*
 * A GLSurfaceView that watches touches for a horizontal swipe. A swipe steps the shared filter
 * number in FilterSettings around a ring of FILTER_COUNT, requests a redraw and notifies an
 * optional listener.
 */
package net.prisario.camera.widget;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import net.prisario.config.FilterSettings;

/**
 * The camera preview. A horizontal swipe across it moves to the next filter (to the left) or the
 * previous one (to the right), draws again and tells the SwitchFilterListener.
 */
public class SwitchGLSurfaceView extends GLSurfaceView {

    public interface SwitchFilterListener {
        void onSwitchFilter();
    }

    /**
     * May be null; the swipe still changes the filter.
     */
    private SwitchFilterListener switchFilterListener;
    /**
     * The point where the current gesture started, recorded on ACTION_DOWN and compared on
     * ACTION_UP.
     */
    private float downX;
    private float downY;

    public SwitchGLSurfaceView(Context context) {
        super(context);
    }

    public SwitchGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwitchFilter(SwitchFilterListener listener) {
        switchFilterListener = listener;
    }

    /**
     * The swipe is read here, before the OnTouchListener that CameraActivity sets, which consumes
     * every touch.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = event.getX() - downX;
            // The swipe must travel more than 60 dp (180 px at density 3) and be more than twice
            // as long across as down.
            float minDistance = 60 * getResources().getDisplayMetrics().density;
            if (Math.abs(dx) > minDistance && Math.abs(dx) > 2 * Math.abs(event.getY() - downY)) {
                // Adding FILTER_COUNT - 1 steps back one without going negative. From filter 0, a
                // right swipe gives (0 + 24) % 25 = 24; a left swipe from 24 gives 0.
                int step = dx < 0 ? 1 : FilterSettings.FILTER_COUNT - 1;
                FilterSettings.setFilter((FilterSettings.getFilter() + step) % FilterSettings.FILTER_COUNT);
                requestRender();
                if (switchFilterListener != null) {
                    switchFilterListener.onSwitchFilter();
                }
            }
        }
        // Always passes the event on, so the touch listener still sees every gesture, swipes
        // included.
        return super.dispatchTouchEvent(event);
    }
}
