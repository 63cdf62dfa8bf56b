/*
 * Turns interest JSON into Interest objects, either with Gson or with a hand parser that also
 * marks interests appearing in a given selection. The hand parser saves the response's "count" and
 * "next" into the static fields COUNT and NEXT, which every call overwrites and any caller can
 * read.
 */
package com.valrenix.afrimus.services;

import com.google.gson.Gson;
import com.valrenix.afrimus.models.Interest;
import com.valrenix.afrimus.models.ListInterest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InterestService {
    /**
     * Written only by getList(JSONObject, Interest[]).
     */
    public static int COUNT;
    public static String URL = "fetch_interest/";
    public static String NEXT;

    public static ListInterest getList(JSONObject results) {
        Gson gson = new Gson();
        return gson.fromJson(results.toString(), ListInterest.class);
    }

    public static ArrayList<Interest> getList(JSONObject data, Interest[] selectedInterests) {
        Interest interest;
        ArrayList<Interest> list = new ArrayList<>();

        // length() is never negative, so only a null object returns early; an empty object falls
        // through and yields an empty list.
        if (data == null || data.length() < 0)
            return list;

        if (data.has("count")) {
            try {
                COUNT = data.getInt("count");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.has("next")) {
            try {
                // A JSON null "next" becomes Java null.
                NEXT = data.isNull("next") ? null : data.getString("next");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        if (data.has("results")) {
            try {
                JSONArray results = data.getJSONArray("results");
                for (int i = 0; i < results.length(); i++) {
                    interest = getInterest(results.getJSONObject(i));

                    // Items whose id is -1, the parse-failure marker, are never matched against
                    // the selection.
                    if (interest.getId() != -1l && selectedInterests != null) {
                        for (Interest selectedInterest : selectedInterests) {
                            if (selectedInterest.getId() == interest.getId()) {
                                interest.setSelected(true);
                                break;
                            }
                        }
                    }

                    list.add(interest);
                }

            } catch (JSONException e) {
                // A malformed entry ends the loop, but interests parsed before it stay in the
                // list.
                e.printStackTrace();
            }
        }
        return list;
    }

    /**
     * Absent keys leave Interest's defaults; a key with a value that cannot be converted is reset
     * to -1 or null.
     */
    private static Interest getInterest(JSONObject result) {
        Interest interest = new Interest();

        if (result.has("id")) {
            try {
                interest.setId(result.getLong("id"));
            } catch (JSONException e) {
                e.printStackTrace();
                interest.setId(-1l);
            }
        }
        if (result.has("name")) {
            try {
                interest.setName(result.getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
                interest.setName(null);
            }
        }
        if (result.has("image")) {
            try {
                interest.setImage(result.getString("image"));
            } catch (JSONException e) {
                e.printStackTrace();
                interest.setImage(null);
            }
        }
        return interest;
    }

    /**
     * Parses JSON array text with Gson; UserService.parseUser uses it for a user's interests.
     */
    public static Interest[] stringToArray(String data) {
        Gson gson = new Gson();
        return gson.fromJson(data, Interest[].class);
    }

}
