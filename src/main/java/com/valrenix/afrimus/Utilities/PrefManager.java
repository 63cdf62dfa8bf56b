/*
 * Keeps the app's session and setup state in one private SharedPreferences file, with a single
 * shared instance created on first use. Building that instance also checks for stored upload
 * credentials. When no access key is stored, it queues a network request whose success handler
 * writes the access key, secret and bucket name back into the same file. Every setter writes
 * through the one shared editor and calls commit, so the change is on disk before the setter
 * returns. Getters read the preferences directly, each with a fixed default. Login fields go in
 * together through createLogin and come back together as a User from getUserDetails.
 */
package com.valrenix.afrimus.Utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valrenix.afrimus.CustomApplication;
import com.valrenix.afrimus.models.User;
import com.valrenix.afrimus.network.GetCredentialJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.network.VolleySingleton;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PrefManager {
    /**
     * Null until the first getInstance call creates the instance; that object is then returned by
     * every later call.
     */
    private static PrefManager sInstance = null;
    VolleySingleton volleySingleton;
    RequestQueue requestQueue;
    // Shared Preferences
    private SharedPreferences pref;
    // Editor for Shared preferences
    private SharedPreferences.Editor editor;
    // Context
    private Context _context;
    // Shared pref mode
    private int PRIVATE_MODE = 0;
    // Sharedpref file name
    private static final String PREF_NAME = "AndroidHive";
    // All Shared Preferences Keys
    private static final String KEY_IS_LOGGED_IN = "isLoggedIn";
    private static final String KEY_NAME = "name";
    private static final String KEY_MOBILE_NUMBER = "mobile_number";
    private static final String KEY_DOB = "dob";
    private static final String KEY_AUTH_TOKEN = "auth_number";
    private static final String KEY_GENDER = "gender";
    private static final String KEY_LOCATION = "location";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_AVATAR_THUMB = "avatar_thumb";
    private static final String KEY_IS_SETTING_UP = "IsSettingUp";
    private static final String KEY_SET_UP_LEVEL = "setupLevel";
    private static final String SHOW_SPLASH = "show_splash";
    private static final String FRESH_SIGN_UP_OR_LOGIN = "fresh_sign_up_or_login";
    private static final String FROM_NOTIFICATION_OPENED = "from_notification_opened";
    /**
     * Values for setSettUpLevel; getSetUpLevel returns -1 rather than either of these when nothing
     * has been stored.
     */
    public final static int SET_UP_WAITING_SMS_VERFCATION = 0;
    public final static int SET_UP_WAITING_UPDATE_PROFILE = 1;
    public static final String UPLOAD_ACCESS_KEY = "upload_access_key";
    public static String SMS_TOTAL_TRIED = "SMS_TOTAL_TRIED";
    public static String SMS_TOTAL_SENT_SUCCESSFULLY = "SMS_TOTAL_SENT_SUCCESSFULLY";
    public static String SMS_NOTIFICATION_ID = "SMS_NOTIFICATION_ID";
    public static String SHOW_SMS_SEND_CONFIRM_DIALOG = "SHOW_SMS_SEND_CONFIRM_DIALOG";
    public static final String UPLOAD_SECRET_KEY = "upload_secret_key";
    public static final String UPLOAD_BUCKET_NAME = "upload_bucket_name";
    // Constructor
    public PrefManager(Context context) {
        // pref, editor and requestQueue must all be set before setUploadCredentials runs, because
        // it reads pref, queues on requestQueue and later writes through editor.
        this._context = context;
        pref = _context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();
        setUploadCredentials();
    }

    /**
     * Synchronized so two threads calling at once cannot each build an instance; it is built from
     * the application context, not from a caller's context.
     */
    public static synchronized PrefManager getInstance() {
        if (sInstance == null) {
            sInstance = new PrefManager(CustomApplication.getContext());
        }
        return sInstance;
    }

    public void clearAll() {
        // Removes every key in this file, including the login flag, setup state and upload
        // credentials, so getUploadCredentials returns null until credentials are written again.
        editor.clear().commit();
    }
    public void setIsSettingUp(boolean isSettingUp) {
        editor.putBoolean(KEY_IS_SETTING_UP, isSettingUp);
        editor.commit();
    }


    /**
     * Returns null when the access key is missing or empty; otherwise it returns a map keyed by
     * the UPLOAD_* names, where the secret and bucket fall back to empty strings if they are
     * absent.
     */
    public Map<String, String> getUploadCredentials() {
        Map<String, String> keys = new HashMap<String, String>();
        String access_key = pref.getString(UPLOAD_ACCESS_KEY, "");
        if (access_key.isEmpty())
            return null;
        keys.put(UPLOAD_ACCESS_KEY, access_key);
        keys.put(UPLOAD_SECRET_KEY, pref.getString(UPLOAD_SECRET_KEY, ""));
        keys.put(UPLOAD_BUCKET_NAME, pref.getString(UPLOAD_BUCKET_NAME, ""));
        L.d("ACCESS_KEY", access_key);
        return keys;
    }

    // Fetches the upload credentials from the server when none are stored yet
    private void setUploadCredentials() {
        // A stored access key skips the request entirely, so credentials fetched once are reused
        // on later launches.
        if (getUploadCredentials() == null) {
            GetCredentialJSONObject getCredentialRequest = new GetCredentialJSONObject(new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    if (response != null) {
                        // All three fields must be present; if any getString throws JSONException,
                        // nothing is stored, and the next construction will try again.
                        try {
                            String AWS_ACCESS_KEY_ID = response.getString("AWS_ACCESS_KEY_ID");
                            String AWS_SECRET_ACCESS_KEY = response.getString("AWS_SECRET_ACCESS_KEY");
                            String AWS_BUCKET_NAME = response.getString("AWS_BUCKET_NAME");
                            Log.d("AWS_ACCESS_KEY_ID", AWS_ACCESS_KEY_ID);
                            Log.d("AWS_BUCKET_NAME", AWS_BUCKET_NAME);
                            setUploadCredentials(AWS_BUCKET_NAME, AWS_ACCESS_KEY_ID, AWS_SECRET_ACCESS_KEY);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // On failure nothing is stored; the error text goes to L.d and the message
                    // from VolleyErrorHelper.getMessage goes to L.tl.
                    L.d(error.toString());
                    L.tl(VolleyErrorHelper.getMessage(error, _context));
                }
            });
            // The request completes asynchronously, so the constructor returns before any
            // credentials arrive, and an immediate getUploadCredentials call can still return
            // null.
            requestQueue.add(getCredentialRequest);
        }
    }

    /**
     * The parameter order is bucket, access key, secret, matching the one call in the success
     * handler; all three values go in a single commit.
     */
    private void setUploadCredentials(String AWS_BUCKET_NAME, String AWS_ACCESS_KEY_ID, String AWS_SECRET_ACCESS_KEY) {
        editor.putString(UPLOAD_ACCESS_KEY, AWS_ACCESS_KEY_ID);
        editor.putString(UPLOAD_SECRET_KEY, AWS_SECRET_ACCESS_KEY);
        editor.putString(UPLOAD_BUCKET_NAME, AWS_BUCKET_NAME);
        editor.commit();
    }


    public boolean getShowSplasScreen() {
        // Defaults to true, so the splash screen shows until false has been stored.
        return pref.getBoolean(SHOW_SPLASH, true);
    }

    public void setShowSplasScreen(boolean show) {
        editor.putBoolean(SHOW_SPLASH, show);
        editor.commit();
    }

    public boolean isSettingUp() {
        return pref.getBoolean(KEY_IS_SETTING_UP, false);
    }

    public void setSettUpLevel(int setUpLevel) {
        editor.putInt(KEY_SET_UP_LEVEL, setUpLevel);
        editor.commit();
    }

    public int getSetUpLevel() {
        // -1 means no level has been saved, which keeps it apart from 0 and 1.
        return pref.getInt(KEY_SET_UP_LEVEL, -1);
    }

    /**
     * Create login session
     */
    public void createLogin(String name, String mobileNumber, String dob, String gender, String current_location, String auth_token) {
        // All six fields and the logged-in flag go out in one commit, so isLoggedIn becomes true
        // in the same write that stores the details; the avatar fields are set separately.
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_GENDER, gender);
        editor.putString(KEY_MOBILE_NUMBER, mobileNumber);
        editor.putString(KEY_DOB, dob);
        editor.putString(KEY_LOCATION, current_location);
        editor.putString(KEY_AUTH_TOKEN, auth_token);
        editor.putBoolean(KEY_IS_LOGGED_IN, true);
        editor.commit();
    }

    public void setAvatar(String avatarString) {
        editor.putString(KEY_AVATAR, avatarString);
        editor.commit();
    }

    public String getAvatar() {
        return pref.getString(KEY_AVATAR, null);
    }

    public void setAvatarThumb(String avatarThumbString) {
        editor.putString(KEY_AVATAR_THUMB, avatarThumbString);
        editor.commit();
    }

    public boolean isLoggedIn() {
        return pref.getBoolean(KEY_IS_LOGGED_IN, false);
    }

    public User getUserDetails() {
        // Builds a new User on each call; any field never stored comes back null, and the User is
        // built even when isLoggedIn is false.
        User user = new User();
        user.setAuth_token(pref.getString(KEY_AUTH_TOKEN, null));
        user.setFirst_name(pref.getString(KEY_NAME, null));
        user.setPhone_number(pref.getString(KEY_MOBILE_NUMBER, null));
        user.setGender(pref.getString(KEY_GENDER, null));
        user.setBirthday(pref.getString(KEY_DOB, null));
        user.setAvatar(pref.getString(KEY_AVATAR, null));
        user.setAvatar_thumb(pref.getString(KEY_AVATAR_THUMB, null));
        user.setLocation(pref.getString(KEY_LOCATION, null));

        // return user
        return user;
    }

    public void setAuthToken(String authToken) {
        editor.putString(KEY_AUTH_TOKEN, authToken);
        editor.commit();
    }

    public String getAuthToken() {
        return pref.getString(KEY_AUTH_TOKEN, null);
    }


    public void setFreshStartOrLogin(boolean freshStart) {
        editor.putBoolean(FRESH_SIGN_UP_OR_LOGIN, freshStart);
        editor.commit();
    }

    public boolean getFreshStartOrLogin() {
        return pref.getBoolean(FRESH_SIGN_UP_OR_LOGIN, false);
    }

    public void setFromNotificationOpened(boolean freshStart) {
        editor.putBoolean(FROM_NOTIFICATION_OPENED, freshStart);
        editor.commit();
    }

    public boolean getFromNotificationOpened() {
        return pref.getBoolean(FROM_NOTIFICATION_OPENED, false);
    }

    /**
     * The generic key helpers below read and write any key in this file; the defaults are false
     * for getBoolean, true for getBooleanTrue and 0 for getInt.
     */
    public void setBoolean(String key, boolean b) {
        editor.putBoolean(key, b);
        editor.commit();
    }

    public boolean getBoolean(String key) {
        return pref.getBoolean(key, false);
    }
    public boolean getBooleanTrue(String key) {
        return pref.getBoolean(key, true);
    }
    public int getInt(String key) {
        return pref.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }
    public void remove(String key){
        // Deletes just this one key and commits at once, so the next read of that key returns its
        // getter's default.
        editor.remove(key).commit();
    }
}
