package com.valrenix.afrimus.interfaces;

import android.view.MotionEvent;
import android.view.View;

/**
 * Defines an interface for onTouchOutside Listener
 */
public interface OnTouchOutsideViewListener {
    /**
     * view is the view the touch happened outside of; event carries that touch.
     */
    void onTouchOutside(View view, MotionEvent event);
}
