package com.valrenix.afrimus.interfaces;

import com.valrenix.afrimus.models.Poll;

/**
 * Defines an interface for responding to a poll being changed
 */
public interface OnPollChangeListener {
    /**
     * Both the poll and its position are passed; nothing here checks that they match.
     */
    void onChange(Poll poll, int position);
}
