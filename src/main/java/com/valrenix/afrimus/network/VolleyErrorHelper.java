/*
 * Maps an error object to text for the user. A String passes through, a timeout or missing
 * connection gives the no-internet text, and a Volley error with a response body is searched for a
 * message.
 */
package com.valrenix.afrimus.network;

import android.content.Context;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.valrenix.afrimus.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;

/**
 * Turns a Volley error (or a plain String) into text for the user.
 */
public class VolleyErrorHelper {

    public static String getMessage(Object error, Context context) {
        if (error instanceof String) {
            return (String) error;
        }
        if (error instanceof TimeoutError || error instanceof NoConnectionError) {
            return context.getString(R.string.no_internet);
        }
        if (error instanceof VolleyError && ((VolleyError) error).networkResponse != null) {
            try {
                JSONObject body = new JSONObject(new String(((VolleyError) error).networkResponse.data, "utf-8"));
                // Keys are tried in this order and the first one present wins. For example,
                // {"message":"x","detail":"y"} gives y.
                for (String key : new String[]{"detail", "message", "details"}) {
                    if (body.has(key)) return body.getString(key);
                }
            } catch (JSONException | UnsupportedEncodingException e) {
                // An unparsable body, like a body without any of the keys, falls through to the
                // generic message.
                e.printStackTrace();
            }
        }
        return context.getString(R.string.generic_error);
    }
}
