/*
 * Persists app data as strings in one private SharedPreferences file, with users converted to and
 * from JSON by Gson. The signed-in user is also kept in a static field: getUser fills it on first
 * read, and saveUser and destroy update it. Because those user methods are synchronized, the field
 * and the stored JSON stay in step. Every write uses commit, which writes to disk before
 * returning. Cached lists and tags are stored as raw strings and parsed by their callers.
 */
package com.valrenix.afrimus.Utilities;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.valrenix.afrimus.CustomApplication;
import com.valrenix.afrimus.models.User;

/** Local store: the signed-in user (cached in memory), other users, cached lists, tags, unread count. */
public class DBHelper {
    private static final String DB_NAME = "afrimus_db";
    private static final String KEY_USER = "user";
    private static final String KEY_USER_PREFIX = "user_";
    private static final String KEY_ONESIGNAL_TAGS = "onesignal_tags";
    private static final String KEY_LIST_TIMELINE_ALL = "list_timeline_all";
    private static final String KEY_LIST_NOTIFICATIONS = "list_notifications";
    private static final String KEY_NOTIFICATION_COUNTER = "notification_counter";
    /**
     * This is the in-memory copy of the KEY_USER entry. Null means it has not been loaded yet or
     * no user is stored.
     */
    private static User currentUser;

    private static SharedPreferences prefs() {
        // The file is looked up through the application context on every call; the framework
        // caches SharedPreferences instances by name.
        return CustomApplication.getContext().getSharedPreferences(DB_NAME, Context.MODE_PRIVATE);
    }

    private static String getString(String key) {
        return prefs().getString(key, null);
    }

    private static void putString(String key, String value) {
        prefs().edit().putString(key, value).commit();
    }

    public static synchronized User getUser() {
        if (currentUser == null) {
            // Gson returns null for a null string, so when nothing is stored this returns null and
            // the next call reads the store again.
            currentUser = new Gson().fromJson(getString(KEY_USER), User.class);
        }
        return currentUser;
    }

    /** Keeps the stored local avatarUri and coverImageUri when the new user lacks them. */
    public static synchronized void saveUser(User user) {
        // The stored user is read through getUser so the cache is loaded before merging. The new
        // user must not be null whenever a user is already stored.
        User stored = getUser();
        if (stored != null) {
            // Only null fields are filled from the stored user. Any non-null value in the new user
            // replaces the stored one.
            if (user.getAvatarUri() == null) {
                user.setAvatarUri(stored.getAvatarUri());
            }
            if (user.getCoverImageUri() == null) {
                user.setCoverImageUri(stored.getCoverImageUri());
            }
        }
        putString(KEY_USER, new Gson().toJson(user));
        currentUser = user;
    }

    public static User getUser(long id) {
        // Other users are stored under "user_" plus their id, apart from the signed-in user. An id
        // that was never saved gives null.
        return new Gson().fromJson(getString(KEY_USER_PREFIX + id), User.class);
    }

    public static void saveUser(User user, long id) {
        putString(KEY_USER_PREFIX + id, new Gson().toJson(user));
    }

    public static String getOnesignalTags() {
        return getString(KEY_ONESIGNAL_TAGS);
    }

    public static void setOnesignalTags(String tags) {
        putString(KEY_ONESIGNAL_TAGS, tags);
    }

    public static String getListTimelineAll() {
        return getString(KEY_LIST_TIMELINE_ALL);
    }

    public static void saveListTimelineAll(String json) {
        putString(KEY_LIST_TIMELINE_ALL, json);
    }

    public static String getListNotifications() {
        return getString(KEY_LIST_NOTIFICATIONS);
    }

    public static void saveListNotifications(String json) {
        putString(KEY_LIST_NOTIFICATIONS, json);
    }

    public static String getListItems(String key) {
        // This generic cache takes any key. A key equal to one of the constants above reads that
        // entry instead.
        return getString(key);
    }

    public static void saveListItems(String key, String json) {
        putString(key, json);
    }

    public static synchronized void incrementNotificationCounter() {
        // Reads the stored count and writes it back plus one. Being synchronized stops two
        // increments in this process from reading the same old value.
        prefs().edit().putInt(KEY_NOTIFICATION_COUNTER, prefs().getInt(KEY_NOTIFICATION_COUNTER, 0) + 1).commit();
    }

    public static synchronized void clearNotifcationCounter() {
        prefs().edit().putInt(KEY_NOTIFICATION_COUNTER, 0).commit();
    }

    /** Wipes all local data, including the cached user. */
    public static synchronized void destroy() {
        prefs().edit().clear().commit();
        // The field must be dropped after clear, or getUser would keep returning the signed-out
        // user from memory.
        currentUser = null;
    }
}
