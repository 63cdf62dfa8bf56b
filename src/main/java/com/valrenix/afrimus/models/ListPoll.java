/*
 * A page of polls: count is an int, next is a String link to the following page, and results holds
 * this page's polls, which the setter can replace.
 */
package com.valrenix.afrimus.models;

import java.util.ArrayList;

/**
 * Defines a page of polls
 */
public class ListPoll {
    private int count;
    private String next;
    private ArrayList<Poll> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public ArrayList<Poll> getResults() {
        return results;
    }

    public void setResults(ArrayList<Poll> results) {
        this.results = results;
    }
}
