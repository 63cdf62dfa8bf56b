/*
 * Shows another user's profile and lets the signed-in user follow or unfollow them. onCreate reads
 * either a user_id extra or a serialized User extra. For user_id it shows the locally saved copy
 * first, then refreshes it over the network when online; a serialized User is shown as passed.
 * Every path ends in initUser, which renders current_user into the toolbar, name, follow button,
 * avatar and counts. follow posts the change using meUser's id and, on success, flips and saves
 * current_user's is_friend flag, so the network callbacks and the click handler all share
 * current_user.
 */
package com.valrenix.afrimus.activities;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.pkmmte.view.CircularImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.ImageDecodeAsync;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.custom_views.CustomButton;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.fragments.ViewImageFragment;
import com.valrenix.afrimus.models.Image;
import com.valrenix.afrimus.models.User;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.UserService;

import org.json.JSONException;
import org.json.JSONObject;

public class UserProfileActivity extends AppCompatActivity implements View.OnClickListener{
    CircularImageView user_avatar;
    CustomText user_name, num_followers, num_following, total_poll;
    CustomButton btn_follow_unfollow;
    /**
     * current_user is the profile on screen and is replaced by each fetch; meUser is the stored
     * user from DBHelper.getUser(), whose id goes into the follow URL.
     */
    User current_user, meUser;
    Toolbar toolbar;

    RequestQueue requestQueue;
    VolleySingleton volleySingleton;
    ImageLoader imageLoader;

    ImageView image_cover;
    /**
     * Target size for the placeholder avatar. getDimension returns pixels as a float and the cast
     * drops the fraction, so 96.5 becomes 96.
     */
    private int finalImageWidth, finalImageHeight;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();
        imageLoader = volleySingleton.getImageLoader();

        setContentView(R.layout.user_profile_layout);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        // The toolbar starts with the settings title; initUser replaces it with the user's name
        // once a user is known.
        toolbar.setTitle(getResources().getString(R.string.settings));
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.settings));
        }

        user_avatar = (CircularImageView)findViewById(R.id.user_avatar);
        num_followers = (CustomText)findViewById(R.id.num_followers);
        num_following = (CustomText)findViewById(R.id.num_following);
        user_name = (CustomText)findViewById(R.id.user_name);
        btn_follow_unfollow = (CustomButton) findViewById(R.id.btn_follow_unfollow);
        total_poll = (CustomText)findViewById(R.id.total_poll);


        btn_follow_unfollow.setOnClickListener(this);
        user_avatar.setOnClickListener(this);


        meUser = DBHelper.getUser();
        finalImageWidth = finalImageHeight = (int) getResources().getDimension(R.dimen.me_avatar_size);

        try{
            if(getIntent().hasExtra("user_id")){
                // -1 marks a missing id, in which case nothing is loaded and the screen keeps its
                // layout defaults.
                long uid = getIntent().getLongExtra("user_id", -1);
                if(uid != -1){
                    //Get currently saved user
                    current_user =  DBHelper.getUser(uid);
                    // The cached copy is shown at once while the fetch below runs; offline with no
                    // cached copy, only the toast appears.
                    if(current_user != null){
                        initUser();
                    }
                    if(CommonFuncs.isOnline(UserProfileActivity.this)) {
                        //fetch the latest profile of this user
                        getUser(uid);
                    } else {
                        //no internet connection
                        L.tl(getResources().getString(R.string.no_internet));
                    }
                }
            }else if (getIntent().hasExtra("user")){
                // This path is never refreshed from the network, so the screen shows the passed
                // object as it is.
                User mmUser = (User) getIntent().getSerializableExtra("user");
                if(mmUser != null) {
                    current_user = mmUser;
                    initUser();
                }
            }
        }catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_follow_unfollow:
                follow();
                break;
            // Opens the image viewer only once a user is known. imageUrl is added only when the
            // full avatar URL is set, and desc1 carries the full name.
            case R.id.user_avatar:
                if(current_user != null) {
                    Bundle bundle = new Bundle();
                    if(current_user.getAvatar() != null) {
                        bundle.putString("imageUrl", current_user.getAvatar());
                    }
                    bundle.putString("desc1", String.format("%s %s", current_user.getFirst_name(),
                            current_user.getLast_name()));
                    ViewImageFragment.newInstance(bundle).show(getSupportFragmentManager(), "VIEW_IMAGE");
                }
            default: break;

        }
    }

    /**
     * Fetches the profile with a GET to URL plus the id and a slash, so id 42 requests URL +
     * "42/". The parsed reply replaces current_user, is saved under its own id and is then
     * rendered. A failed request shows a toast and leaves the screen as it was.
     */
    public void getUser(long uid){
        try {
            CustomJSONObject urequest = new CustomJSONObject(Request.Method.GET, UserService.URL +
                    String.format("%s/", uid), new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    L.d(response.toString());
                    current_user = new Gson().fromJson(response.toString(), User.class);
                    if(current_user != null) {
                        DBHelper.saveUser(current_user,current_user.getId());
                        initUser();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    L.tl(VolleyErrorHelper.getMessage(error, UserProfileActivity.this));
                }
            });

            requestQueue.add(urequest);
        }catch (Exception ex){

        }
    }

    void initUser(){
        //set header status
        if(getSupportActionBar() != null) {
            // Falls back to the username when both name parts are empty: "" and "" format to " ",
            // which trims to an empty string.
            if (String.format("%s %s",
                    current_user.getFirst_name(),
                    current_user.getLast_name()).trim().isEmpty()) {
                getSupportActionBar().setTitle(current_user.getUsername());
            } else {
                getSupportActionBar().setTitle(String.format("%s %s",
                        current_user.getFirst_name(),
                        current_user.getLast_name()));
            }
        }

        // Same name rule as the title above, applied to the name label.
        if (String.format("%s %s",
                current_user.getFirst_name(),
                current_user.getLast_name()).trim().isEmpty()) {
            user_name.setText(current_user.getUsername());
        } else {
            user_name.setText(String.format("%s %s",
                    current_user.getFirst_name(),
                    current_user.getLast_name()));
        }

        // The button label mirrors is_friend, and the button is enabled here, so a fresh render
        // after follow disables it leaves it tappable.
        if(current_user.getIs_friend()) {
            btn_follow_unfollow.setText(getResources().getString(R.string.following));
            current_user.setIs_friend(true);
            btn_follow_unfollow.setEnabled(true);
        } else {
            btn_follow_unfollow.setText(getResources().getString(R.string.follow));
            btn_follow_unfollow.setEnabled(true);
            current_user.setIs_friend(false);
        }

        //set avatar background
        if (current_user.getAvatar_thumb() != null) {
            try {
                // Volley's ImageLoader calls onResponse immediately with a null bitmap when the
                // image isn't cached, which shows the placeholder. A second call with the loaded
                // bitmap then replaces it.
                imageLoader.get(current_user.getAvatar_thumb(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            user_avatar.setImageBitmap(response.getBitmap());
                        } else {
                            setDefaultImage();
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        setDefaultImage();
                    }
                });
            } catch (Exception ex) {
                setDefaultImage();
            }
        } else {
            setDefaultImage();
        }

        // Null counts leave the layout text unchanged, except the poll count, which shows 0.
        if(current_user.getNum_of_followers() != null){
            num_followers.setText(String.format("%s", current_user.getNum_of_followers()));
        }

        if(current_user.getNum_of_following() != null){
            num_following.setText(String.format("%s", current_user.getNum_of_following()));
        }

        if(current_user.getNum_of_polls() != null){
            total_poll.setText(String.format("%s", current_user.getNum_of_polls()));
        }else{
            total_poll.setText("0");
        }
    }
    /**
     * Posts {"user_id": target} to URL + myId + "/" + the follow or unfollow path, chosen from the
     * current is_friend flag. Both meUser and current_user must be non-null; the button is enabled
     * only once initUser has shown current_user. For example, meUser 7
     * following target 42 posts to URL + "7/" + URL_FOLLOW.
     */
    public void follow(){
        JSONObject data = new JSONObject();
        // Off until the answer, so a second tap can't send the request again.
        btn_follow_unfollow.setEnabled(false);
        try {
            data.put("user_id",current_user.getId());
            L.d("User Object",data.toString());
            CustomJSONObject jsonObjRequest = new CustomJSONObject(Request.Method.POST,
                    UserService.URL + meUser.getId() + "/" + (!current_user.getIs_friend()?UserService.URL_FOLLOW:UserService.URL_UNFOLLOW), data, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    L.d("Follow Result",response.toString());
                        btn_follow_unfollow.setEnabled(true);
                    // Branches on is_friend as it was before the request, since the URL was chosen
                    // from that same value. The flipped flag is saved so the stored copy matches.
                    if(!current_user.getIs_friend()){
                        current_user.setIs_friend(true);
                        btn_follow_unfollow.setText(getResources().getString(R.string.following));
                        L.tl(String.format("User are now following %s %s",
                                current_user.getFirst_name(),
                                current_user.getLast_name()));
                    }else {
                        current_user.setIs_friend(false);
                        btn_follow_unfollow.setText(getResources().getString(R.string.follow));
                        L.tl(String.format("You are no longer following %s %s",
                                current_user.getFirst_name(),
                                current_user.getLast_name()));
                    }

                    DBHelper.saveUser(current_user,current_user.getId());
                }
            }, new Response.ErrorListener() {
                // On failure is_friend stays as it was, and the button is enabled again so the
                // user can retry.
                @Override
                public void onErrorResponse(VolleyError error) {
                    L.tl(VolleyErrorHelper.getMessage(error,UserProfileActivity.this));
                    btn_follow_unfollow.setEnabled(true);
                    btn_follow_unfollow.setVisibility(View.VISIBLE);
                }
            });

            requestQueue.add(jsonObjRequest);
        } catch (JSONException e) {
            btn_follow_unfollow.setEnabled(true);
            btn_follow_unfollow.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Picks the woman placeholder only for a gender of exactly F after trimming; null or any other
     * value gives the man placeholder. ImageDecodeAsync then decodes it into user_avatar at the
     * stored avatar size. Needs current_user to be non-null.
     */
    private void setDefaultImage(){
        Image imageObj = new Image();
        imageObj.setResources(getResources());
        imageObj.setResId((current_user.getGender() != null && current_user.getGender().trim().equals("F")) ? R.drawable.woman_placeholder : R.drawable.man_placeholder);
        imageObj.setWidth(finalImageWidth);
        imageObj.setHeight(finalImageHeight);
        new ImageDecodeAsync(user_avatar).execute(imageObj);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id){
            case android.R.id.home:
                // supportFinishAfterTransition lets an activity exit transition play on Lollipop
                // and later; older versions just finish.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    supportFinishAfterTransition();
                }else {
                    finish();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
