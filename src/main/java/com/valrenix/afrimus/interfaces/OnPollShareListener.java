package com.valrenix.afrimus.interfaces;

import com.valrenix.afrimus.models.Poll;

/**
 * Defines an interface for communicating a share event
 */
public interface OnPollShareListener {
    /**
     * text goes with the share of this poll; null or empty is not rejected here.
     */
    void onShare(Poll poll, String text);
}
