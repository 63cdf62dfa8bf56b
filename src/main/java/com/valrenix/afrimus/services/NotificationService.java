/*
 * Holds the notifications endpoint path and maps a notifications response onto ListNotification
 * with Gson.
 */
package com.valrenix.afrimus.services;

import com.google.gson.Gson;
import com.valrenix.afrimus.models.ListNotification;

import org.json.JSONObject;

/**
 * This class is to handle everything related to notification(s)
 */
public class NotificationService {

    public final static String URL_NOTIFICATION = "notifications/";


    public static ListNotification getList(JSONObject data) {
        Gson gson = new Gson();
        return gson.fromJson(data.toString(), ListNotification.class);


    }
}
