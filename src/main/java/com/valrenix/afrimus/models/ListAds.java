/*
 * Wraps the list of ads that a JSON reply carries in its results array.
 */
package com.valrenix.afrimus.models;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Defines a list of ads
 */
public class ListAds {
    private ArrayList<Ad> results;

    public ArrayList<Ad> getResults() {
        return results;
    }

    /**
     * Gson maps the JSONObject's text onto this class. A null data throws NullPointerException
     * from toString.
     */
    public static ListAds getList(JSONObject data) {
        return new Gson().fromJson(data.toString(), ListAds.class);
    }
}
