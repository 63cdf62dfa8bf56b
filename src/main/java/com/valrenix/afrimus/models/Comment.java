/*
 * Read-only comment on a poll: an int that names the poll, the author as a User, the text and a
 * ready-made elapsed-time string. It has getters and no setters.
 */
package com.valrenix.afrimus.models;

/**
 * Defines a comment on a poll
 */
public class Comment {
    private int poll;
    private User author;
    private String comment;
    private String elapsed_time;

    public int getPoll() {
        return poll;
    }

    public User getAuthor() {
        return author;
    }

    public String getComment() {
        return comment;
    }

    public String getElapsed_time() {
        return elapsed_time;
    }
}
