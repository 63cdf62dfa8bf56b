package com.valrenix.afrimus.interfaces;

import android.widget.RatingBar;

/**
 * Defines an interface for broadcasting a rate result
 */
public interface OnRateListener {
    /**
     * The first three parameters mirror RatingBar's change callback, where fromUser is false for
     * programmatic changes; ratedItem is added.
     */
    void rate(RatingBar rating, float ratingValue, boolean fromUser, int ratedItem);
}
