/*
 * A notification with a long id, message text, an elapsed-time string, the User who acted and the
 * related Poll. Only the id has a setter.
 */
package com.valrenix.afrimus.models;

/**
 * Defines a notification
 */
public class Notification {
    private long id;
    private String message;
    private String elapsed_time;
    private User action_user;
    private Poll poll;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getMessage() {
        return message;
    }

    public String getElapsed_time() {
        return elapsed_time;
    }

    public User getAction_user() {
        return action_user;
    }

    public Poll getPoll() {
        return poll;
    }
}
