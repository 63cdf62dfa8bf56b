/*
 * A page of sponsors with count, next link and results, which Gson builds from either a String or
 * a JSONObject.
 */
package com.valrenix.afrimus.models;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Defines a page of sponsors
 */
public class ListSponsor {
    private int count;
    private String next;
    private ArrayList<Sponsor> results;

    public int getCount() {
        return count;
    }

    public String getNext() {
        return next;
    }

    public ArrayList<Sponsor> getResults() {
        return results;
    }

    public void setResults(ArrayList<Sponsor> results) {
        this.results = results;
    }

    /**
     * Returns null for null or unparsable text.
     */
    public static ListSponsor getList(String data) {
        try {
            // Only JsonSyntaxException is caught, so any other Gson exception still reaches the
            // caller.
            return new Gson().fromJson(data, ListSponsor.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    /**
     * Unlike the String overload, this one catches nothing, and a null data throws
     * NullPointerException from toString.
     */
    public static ListSponsor getList(JSONObject data) {
        return new Gson().fromJson(data.toString(), ListSponsor.class);
    }
}
