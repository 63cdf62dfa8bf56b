package com.valrenix.afrimus.interfaces;

import android.view.View;

/**
 * Defines an interface to represent toggle events
 */
public interface OnToggleClickListener {
    /**
     * Both overloads are abstract, so every implementer must provide both.
     */
    void onToggleClick(View view, int position, int pollPosition);
    void onToggleClick(View view, int position);
}
