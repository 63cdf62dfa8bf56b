/*
 * Holds user endpoint paths and turns user responses into User objects: single users through Gson,
 * paged lists through a hand parser. getList saves "count" and "next" into the static COUNT and
 * NEXT, then builds each "results" entry with parseUser. parseUser copies each known key that is
 * present and silently skips a key whose value cannot be converted. Users whose id reads -1 are
 * left out of the list.
 */
package com.valrenix.afrimus.services;

import com.google.gson.Gson;
import com.valrenix.afrimus.models.User;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is to handle everything related with user(s)
 */
public class UserService {

    /**
     * NEXT is pagination state set by getList, not an endpoint path.
     */
    public static String URL = "users/", URL_LOGIN = "users/login/", NEXT,
            URL_RESET_PASSWORD = "users/reset_password/",
            URL_RESET_PASSWORD_CONFIRM = "users/reset_password_confirm/",
            URL_CHANGE_PASSWORD = "users/change_password/",
            URL_UPDATE_USER = "users/me/",
            URL_VERIFICATION_CODE = "users/new_signup_confirm/",
            URL_UPLOAD_AVATAR_URL = "users/upload_avatar_url/",
            URL_UPLOAD_AVATAR = "users/upload_avatar/",
            URL_UPLOAD_BACK_GROUND_IMAGE = "users/update_background_image/",
            URL_UPDATE_PLAYER_ID="users/save_player_id/",
            URL_FOLLOW = "follow/",
            URL_UNFOLLOW = "unfollow/",
            URL_SIGN_UP = "users/signup/";

    /**
     * Total reported by the server's "count", replaced by each getList call.
     */
    public static int COUNT;


    /**
     * Same Gson mapping as getUser.
     */
    public static User signUp(JSONObject data) {
        Gson gson = new Gson();

        return gson.fromJson(data.toString(), User.class);
    }
    public static User getUser(JSONObject data){
        Gson gson = new Gson();
        return gson.fromJson(data.toString(), User.class);

    }

    /**
     * Null or empty input returns a blank User. When "id" is absent, the id keeps User's default,
     * which getList compares with -1.
     */
    private static User parseUser(JSONObject user) {
        User us = new User();

        if (user == null || user.length() <= 0)
            return us;

        if (user.has("id")) {
            try {
                // Failures are swallowed and leave the field at its default, unlike
                // InterestService, which resets failed fields.
                us.setId(user.getLong("id"));
            } catch (JSONException e) {
            }
        }
        if (user.has("email")) {
            try {
                us.setEmail(user.getString("email"));
            } catch (JSONException ex) {
            }
        }
        if (user.has("phone_number")) {
            try {
                us.setPhone_number(user.getString("phone_number"));
            } catch (JSONException ex) {
            }
        }
        if (user.has("first_name")) {
            try {
                us.setFirst_name(user.getString("first_name"));
            } catch (JSONException ex) {
            }
        }
        if (user.has("last_name")) {
            try {
                us.setLast_name(user.getString("last_name"));
            } catch (JSONException ex) {
            }
        }
        if (user.has("num_of_polls")) {
            try {
                // org.json's getInt also accepts numeric strings and truncates decimals, so "7" or
                // 7.9 both give 7.
                us.setNum_of_polls(user.getInt("num_of_polls"));
            } catch (JSONException ex) {
            }
        }
        if (user.has("avatar_thumb")) {
            try {
                us.setAvatar_thumb(user.getString("avatar_thumb"));
            } catch (JSONException ex) {
            }
        }

        if (user.has("is_publisher")) {
            try {
                // org.json's getBoolean accepts a boolean or the strings "true"/"false" in any
                // case.
                us.setIs_publisher(user.getBoolean("is_publisher"));
            } catch (JSONException ex) {
            }
        }

        if (user.has("avatar")) {
            try {
                us.setAvatar(user.getString("avatar"));
            } catch (JSONException ex) {
            }
        }

        if (user.has("num_of_following")) {
            try {
                us.setNum_of_following(user.getInt("num_of_following"));
            } catch (JSONException ex) {
            }
        }
        if (user.has("num_of_followers")) {
            try {
                us.setNum_of_followers(user.getInt("num_of_followers"));
            } catch (JSONException ex) {
            }
        }
        if (user.has("is_friend")) {
            try {
                us.setIs_friend(user.getBoolean("is_friend"));
            } catch (JSONException ex) {
            }
        }
        if (user.has("created")) {
            try {
                us.setCreated(user.getString("created"));
            } catch (JSONException ex) {
            }
        }
        if (user.has("birthday")) {
            try {
                us.setBirthday(user.getString("birthday"));
            } catch (JSONException ex) {
            }
        }

        if (user.has("gender")) {
            try {
                us.setGender(user.getString("gender"));
            } catch (JSONException ex) {
            }
        }
        if (user.has("last_seen")) {
            try {
                us.setLast_seen(user.getString("last_seen"));
            } catch (JSONException ex) {
            }
        }
        if (user.has("unique_code")) {
            try {
                us.setUnique_code(user.getString("unique_code"));
            } catch (JSONException ex) {
            }
        }
        if (user.has("auth_token")) {
            try {
                us.setAuth_token(user.getString("auth_token"));
            } catch (JSONException ex) {
            }
        }

        if (user.has("interests")) {
            try {
                // The array is turned back into text so Gson can map it onto Interest[].
                us.setInterests(InterestService.stringToArray(user.getJSONArray("interests").toString()));
            } catch (JSONException ex) {
            }
        }
        return us;
    }
    public static ArrayList<User> getList(JSONObject data){
        ArrayList<User> users=new ArrayList<>();
        // Only null returns early, since length() is never negative.
        if(data==null||data.length()<0)
            return users;
        User user=null;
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
                // A malformed entry ends the loop; users parsed before it are kept.
                for (int i = 0; i < results.length(); i++) {
                    user=parseUser(results.getJSONObject(i));
                    // Drops entries whose id reads -1.
                    if(user.getId()!=-1l)
                        users.add(user);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
        return users;
    }
}
