package com.valrenix.afrimus.interfaces;

import com.valrenix.afrimus.models.Poll;

/**
 * Defines an interface for communicating a comment event
 */
public interface OnPollCommentListener {
    /**
     * text is the comment entered for this poll; null or empty is not rejected here.
     */
    void onComment(Poll poll, String text);
}
