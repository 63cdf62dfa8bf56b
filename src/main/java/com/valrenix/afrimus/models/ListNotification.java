/*
 * A page of notifications with a next link. setResults can replace the list after parsing, for
 * example to append a later page.
 */
package com.valrenix.afrimus.models;

import java.util.ArrayList;

/**
 * Defines a page of notifications
 */
public class ListNotification {
    private String next;
    private ArrayList<Notification> results;

    public String getNext() {
        return next;
    }

    public ArrayList<Notification> getResults() {
        return results;
    }

    public void setResults(ArrayList<Notification> results) {
        this.results = results;
    }
}
