/*
 * One page of comments: results holds this page, and next holds the link to the following page as
 * a String.
 */
package com.valrenix.afrimus.models;

import java.util.ArrayList;

/**
 * Defines a page of comments
 */
public class ListComment {
    private String next;
    private ArrayList<Comment> results;

    public String getNext() {
        return next;
    }

    public ArrayList<Comment> getResults() {
        return results;
    }
}
