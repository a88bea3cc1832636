package com.jalnotix.android.customlistener;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Gesture listener that reports a double tap as onDoubleClick().
 */
public abstract class GestureListener extends GestureDetector.SimpleOnGestureListener {

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        onDoubleClick();
        return true;
    }

    public abstract void onDoubleClick();
}
