/*
 * Wraps a GestureDetector that reports back to this object; the owner must pass each touch event
 * to onTouchEvent, and the detector then calls onFling or onDoubleTap, which forward a direction
 * code or a double tap to the GestureListener.
 */
package ru.drarelor.merchant.view.components.gesture;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touch events it is given into swipes (1 up, 2 down, 3 left, 4 right) and double taps.
 */
public class GestureFilter extends GestureDetector.SimpleOnGestureListener {

    public interface GestureListener {
        void onSwipe(int direction);

        void onDoubleTap();
    }

    private static final int MIN_DISTANCE = 100;
    private static final int MIN_VELOCITY = 100;

    private final GestureDetector detector;
    private final GestureListener listener;

    public GestureFilter(Activity activity, GestureListener listener) {
        this.listener = listener;
        detector = new GestureDetector(activity, this);
    }

    public void onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        float dx = e2.getX() - e1.getX();
        float dy = e2.getY() - e1.getY();
        // The axis with the larger movement decides the direction: a fling with dx -150 and dy 40
        // is horizontal, clears the 100-pixel distance and, if fast enough, gives 3 (left).
        if (Math.abs(dx) > Math.abs(dy)) {
            if (Math.abs(dx) < MIN_DISTANCE || Math.abs(velocityX) < MIN_VELOCITY)
                return false;
            listener.onSwipe(dx < 0 ? 3 : 4);
        } else {
            if (Math.abs(dy) < MIN_DISTANCE || Math.abs(velocityY) < MIN_VELOCITY)
                return false;
            listener.onSwipe(dy < 0 ? 1 : 2);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        listener.onDoubleTap();
        return true;
    }
}
