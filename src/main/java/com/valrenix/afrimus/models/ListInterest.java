package com.valrenix.afrimus.models;

import java.util.ArrayList;

/**
 * Defines a page of interests
 */
public class ListInterest {
    private int count;
    private String next;
    private ArrayList<Interest> results;
}
