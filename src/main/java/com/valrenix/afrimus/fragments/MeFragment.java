/*
 * Shows the signed-in user's profile screen. It fills in the name, follower, following and poll
 * counts, avatar and cover image from the locally stored user, then, when online, fetches fresh
 * details from the server and writes them back to the local store. onCreateView binds the views
 * and calls initUser. onResume calls initUser again only after onClick on the edit-profile button
 * has cleared fromCreate. Each image comes from one of three sources: a local file decoded off the
 * UI thread by ImageDecodeAsync, a remote URL fetched through Volley's ImageLoader, or a drawable
 * placeholder.
 */
package com.valrenix.afrimus.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.pkmmte.view.CircularImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.AwsS3Util;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.ImageDecodeAsync;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.Utilities.Status;
import com.valrenix.afrimus.activities.EditUserProfileActivity;
import com.valrenix.afrimus.custom_views.CustomButton;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.models.Image;
import com.valrenix.afrimus.models.User;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.UserService;

import java.net.URISyntaxException;

import org.json.JSONObject;

public class MeFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach, which the lifecycle runs before onCreate, so onCreate can build PrefManager
     * from it and initUser can resolve paths and system services with it.
     */
    Context context;
    VolleySingleton volleySingleton;
    RequestQueue requestQueue;
    ImageLoader imageLoader;
    /**
     * True while the views are fresh from onCreateView, so onResume skips a second initUser; only
     * the edit-profile click sets it to false.
     */
    boolean fromCreate;
    private static final int INTEREST_ACTIVITY_CODE = 2000;
    /**
     * Target decode size of the cover image in pixels, computed in onCreateView: the full screen
     * width by a fixed dimension resource height.
     */
    private int coverImageWidth;
    private int coverImageHeight;
    /**
     * Target decode size of the avatar; both are set to the same dimension, so the decoded avatar
     * is square.
     */
    private int finalImageHeight;
    private int finalImageWidth;
    CustomButton btn_edit_profile, btn_account_settings, btn_delete_account;
    LinearLayout container_followers, container_following;
    CustomText user_name, polls, num_followers, num_following, total_poll;
    CircularImageView user_avatar;
    ImageView image_cover;
    private PrefManager pref;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The request queue and image loader come from one shared singleton, so profile fetches
        // and avatar or cover downloads go through the same Volley queue and image cache.
        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();
        imageLoader = volleySingleton.getImageLoader();
        pref = new PrefManager(context);

    }

    /**
     * Loaded from DBHelper by initUser and may be null when no user is stored; onClick checks for
     * null, and the getUserDetail callback updates this same object before saving it.
     */
    private User current_user;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.me_layout, container, false);

        // Marks the views as just built so the onResume that follows creation does not run
        // initUser a second time.
        fromCreate=true;

        // The cover width follows the physical screen: on a display 1080 pixels wide,
        // coverImageWidth is 1080 and the height is the create_poll_image_size dimension cast to
        // int.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        float imgSize = getResources().getDimension(R.dimen.create_poll_image_size);
        coverImageWidth = size.x;
        coverImageHeight = (int) imgSize;

        user_avatar = (CircularImageView) rootView.findViewById(R.id.user_avatar);
        num_followers = (CustomText) rootView.findViewById(R.id.num_followers);
        num_following = (CustomText) rootView.findViewById(R.id.num_following);
        user_name = (CustomText) rootView.findViewById(R.id.user_name);
        total_poll = (CustomText) rootView.findViewById(R.id.total_poll);
        polls = (CustomText) rootView.findViewById(R.id.polls);
        btn_edit_profile = (CustomButton) rootView.findViewById(R.id.btn_edit_profile);
        btn_account_settings = (CustomButton) rootView.findViewById(R.id.btn_account_settings);
        btn_delete_account = (CustomButton) rootView.findViewById(R.id.btn_delete_account);
        container_followers = (LinearLayout) rootView.findViewById(R.id.container_followers);
        container_following = (LinearLayout) rootView.findViewById(R.id.container_following);
        image_cover = (ImageView) rootView.findViewById(R.id.image_cover);

        btn_account_settings.setOnClickListener(this);
        btn_delete_account.setOnClickListener(this);
        btn_edit_profile.setOnClickListener(this);
        image_cover.setOnClickListener(this);
        user_avatar.setOnClickListener(this);
        container_followers.setOnClickListener(this);
        container_following.setOnClickListener(this);

        // getDimension returns pixels as a float; the cast truncates, so 96.6 becomes 96 for both
        // width and height.
        finalImageWidth = finalImageHeight = (int) getResources().getDimension(R.dimen.me_avatar_size);
        // initUser calls getResources, which needs the fragment attached to an activity, so it
        // runs only while isAdded is true.
        if (isAdded()) {
            initUser();
        }
        return rootView;
    }

    /**
     * Reads the stored user and fills every profile view, choosing a source for the avatar and the
     * cover, then starts a server refresh when online; with no stored user it only shows
     * placeholders and makes no request.
     */
    void initUser() {
        current_user = DBHelper.getUser();
            if(current_user!=null){

                // A missing first name is taken from PrefManager and, when found, saved back
                // through DBHelper so later loads have it. Otherwise it becomes a single space, so
                // the formatted name never contains the text "null": first name missing with last
                // name "Doe" and no saved details shows "  Doe".
                if(current_user.getFirst_name()==null){
                    User user_details = pref.getUserDetails();
                    if(user_details!=null) {
                        if (user_details.getFirst_name() != null) {
                            current_user.setFirst_name(user_details.getFirst_name());
                            DBHelper.saveUser(current_user);
                        } else {
                            current_user.setFirst_name(" ");
                        }
                    }else{
                        current_user.setFirst_name(" ");
                    }
                }
                if(current_user.getLast_name()==null){
                    User user_details = pref.getUserDetails();
                    if(user_details!=null) {
                        if (user_details.getLast_name() != null) {
                            current_user.setLast_name(user_details.getLast_name());
                            DBHelper.saveUser(current_user);
                        } else {
                            current_user.setLast_name(" ");
                        }
                    }else{
                        current_user.setLast_name(" ");
                    }
                }
                // Any exception while formatting or setting the name leaves a blank label instead
                // of stopping the rest of the screen from loading.
                try {
                    user_name.setText(String.format("%s %s", current_user.getFirst_name(), current_user.getLast_name()));
                } catch (Exception ee) {
                    user_name.setText(" ");
                }
                // Avatar priority: a local URI first, then the remote thumbnail URL, then a
                // drawable chosen by gender.
                if (current_user.getAvatarUri() != null) {
                    try {
                        Image image = new Image();
                        // AwsS3Util.getPath turns the stored URI into a file path for decoding.
                        // Any exception here, including a malformed URI, falls back to the gender
                        // placeholder.
                        String path = AwsS3Util.getPath(context, Uri.parse(current_user.getAvatarUri()));
                        image.setPath(path);
                        image.setWidth(finalImageWidth);
                        image.setHeight(finalImageHeight);
                        ImageDecodeAsync task = new ImageDecodeAsync(user_avatar);
                        task.execute(image);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Image image = new Image();
                        image.setResources(getResources());
                        // The gender is trimmed and compared with "F": " F" gives the woman
                        // placeholder, while null, "M" or any other value gives the man
                        // placeholder.
                        if (current_user.getGender() != null && current_user.getGender().trim().equals("F")) {
                            image.setResId(R.drawable.woman_placeholder);
                        } else {
                            image.setResId(R.drawable.man_placeholder);
                        }
                        image.setWidth(finalImageWidth);
                        image.setHeight(finalImageHeight);
                        ImageDecodeAsync task = new ImageDecodeAsync(user_avatar);
                        task.execute(image);
                    }
                } else if (current_user.getAvatar_thumb() != null) {
                    // No local copy: the avatar comes from the server, with the placeholder until
                    // it arrives or when it can't be had.
                    int placeholder = current_user.getGender() != null && current_user.getGender().trim().equals("F") ? R.drawable.woman_placeholder : R.drawable.man_placeholder;
                    imageLoader.get(current_user.getAvatar_thumb(), ImageLoader.getImageListener(user_avatar, placeholder, placeholder));
                } else {
                    Image image = new Image();
                    image.setResources(getResources());
                    if (current_user.getGender() != null && current_user.getGender().trim().equals("F")) {
                        image.setResId(R.drawable.woman_placeholder);
                    } else {
                        image.setResId(R.drawable.man_placeholder);
                    }
                    image.setWidth(finalImageWidth);
                    image.setHeight(finalImageHeight);
                    ImageDecodeAsync task = new ImageDecodeAsync(user_avatar);
                    task.execute(image);
                }
                // The cover uses the same order as the avatar: a local URI, then the remote
                // background image, then the no_image drawable. Only URISyntaxException is caught
                // on the local path.
                if (current_user.getCoverImageUri() != null) {
                    try {
                        String path = AwsS3Util.getPath(context, Uri.parse(current_user.getCoverImageUri()));
                        Image image = new Image();
                        image.setPath(path);
                        image.setWidth(coverImageWidth);
                        image.setHeight(coverImageHeight);
                        ImageDecodeAsync task = new ImageDecodeAsync(image_cover);
                        task.execute(image);
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                        Image image = new Image();
                        image.setResources(getResources());
                        image.setResId(R.drawable.no_image);
                        image.setWidth(coverImageWidth);
                        image.setHeight(coverImageHeight);
                        ImageDecodeAsync task = new ImageDecodeAsync(image_cover);
                        task.execute(image);
                    }
                } else {
                    if(current_user.getBackground_image()!=null){

                        // Volley's ImageLoader can call onResponse first with a null bitmap when
                        // the image is not cached, so no_profile shows while loading and is
                        // replaced when a second call brings the bitmap.
                        imageLoader.get(current_user.getBackground_image(), new ImageLoader.ImageListener() {
                            @Override
                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                                if(response.getBitmap()!=null){
                                    image_cover.setImageBitmap(response.getBitmap());
                                }else{
                                    image_cover.setImageResource(R.drawable.no_profile);
                                }
                            }

                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // On a failed download the cover falls back to no_image, decoded
                                // at the cover size, rather than the no_profile image shown while
                                // loading.
                                Image image = new Image();
                                image.setResources(getResources());
                                image.setResId(R.drawable.no_image);
                                image.setWidth(coverImageWidth);
                                image.setHeight(coverImageHeight);
                                ImageDecodeAsync task = new ImageDecodeAsync(image_cover);
                                task.execute(image);
                            }
                        });

                    }else{
                        Image image = new Image();
                        image.setResources(getResources());
                        image.setResId(R.drawable.no_image);
                        image.setWidth(coverImageWidth);
                        image.setHeight(coverImageHeight);
                        ImageDecodeAsync task = new ImageDecodeAsync(image_cover);
                        task.execute(image);
                    }
                }

                // Follower and following counts are written only when present, so a null count
                // leaves whatever text the layout or an earlier load put there.
                if (current_user.getNum_of_followers() != null) {
                    num_followers.setText(String.format("%s", current_user.getNum_of_followers()));
                }
                if (current_user.getNum_of_following() != null) {
                    num_following.setText(String.format("%s", current_user.getNum_of_following()));
                }
                // The poll count is always shown, with null treated as 0. getQuantityString picks
                // the plural form from the number, so 1 and 5 can use different words for the
                // label.
                if (current_user.getNum_of_polls() != null) {
                    total_poll.setText(String.format("%s", current_user.getNum_of_polls()));
                    polls.setText(getResources().getQuantityString(R.plurals.nb_polls, current_user.getNum_of_polls()));
                } else {
                    total_poll.setText("0");
                    polls.setText(getResources().getQuantityString(R.plurals.nb_polls, 0));
                }

                // The server refresh runs only when CommonFuncs reports a connection; otherwise a
                // no-internet message is shown and the screen keeps the locally stored values.
                if(CommonFuncs.isOnline(context))
                    getUserDetail();
                else
                    L.tl(context.getResources().getString(R.string.no_internet));

        }else{
                // No stored user: show the default man avatar and the no_image cover, decoded at
                // their usual sizes, and make no network request.
                Image image = new Image();
                image.setResources(getResources());
                image.setResId(R.drawable.man_placeholder);
                image.setWidth(finalImageWidth);
                image.setHeight(finalImageHeight);
                ImageDecodeAsync task = new ImageDecodeAsync(user_avatar);
                task.execute(image);

                Image cover_image = new Image();
                cover_image.setResources(getResources());
                cover_image.setResId(R.drawable.no_image);
                cover_image.setWidth(coverImageWidth);
                cover_image.setHeight(coverImageHeight);
                ImageDecodeAsync task2 = new ImageDecodeAsync(image_cover);
                task2.execute(cover_image);
            }

    }
    /**
     * fromCreate is false here only after the edit-profile button launched
     * EditUserProfileActivity, so returning from it reloads the edited profile. Setting the flag
     * back to true keeps later resumes from reloading.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Reload the profile when coming back from the edit screen
        if(!fromCreate) {
            initUser();
            fromCreate=true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Takes no arguments; all state is loaded from DBHelper, PrefManager and the server once the
     * views exist.
     */
    public static MeFragment newInstance() {
        return new MeFragment();
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Only the delete-account, edit-profile and avatar views have cases; the other views that
     * register this listener match no case, and a tap on them does nothing.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()){

            case R.id.btn_delete_account:

                // Sends the local broadcast "ACTION_LOGOUT" to whatever receiver in the app is
                // registered for it; this fragment does no further work for this button.
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ACTION_LOGOUT"));

                break;

            case R.id.btn_edit_profile:
                // Clearing the flag before starting the edit screen is what makes onResume call
                // initUser when the user comes back.
                fromCreate=false;
                startActivity(new Intent(context, EditUserProfileActivity.class));
                break;
            case R.id.user_avatar:
                // With no stored user there is nothing to show, so no dialog opens.
                if (current_user == null) {
                    break;
                }
                // ViewImageFragment gets "imageUrl" only when the user has a full-size avatar URL,
                // and always gets "desc1" as "Me: " followed by the first and last name as they
                // now stand on current_user.
                Bundle arg = new Bundle();
                if (current_user.getAvatar() != null) {
                    arg.putString("imageUrl",current_user.getAvatar());
                }
                String name     = current_user.getFirst_name();
                String lastName = current_user.getLast_name();

                arg.putString("desc1", String.format("Me: %s %s", name, lastName));
                DialogFragment img_fragment = ViewImageFragment.newInstance(arg);
                img_fragment.show(getFragmentManager(), "VIEW_IMAGE");

                break;

        }
    }

    /**
     * Sends a GET to UserService.URL_UPDATE_USER and, when the reply's "status" equals the SUCCESS
     * value of Status, parses "results" with Gson into a User. Profile fields are copied onto
     * current_user and the labels updated, then the merged user is saved. A reply with no status
     * or another status changes nothing. Exceptions raised while parsing or applying the reply are
     * caught and printed, and network errors show a message built by VolleyErrorHelper.
     */
    private void getUserDetail() {

        try {

            CustomJSONObject request = new CustomJSONObject(Request.Method.GET, UserService.URL_UPDATE_USER,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {

                                if (response.has("status")) {

                                    if (response.getString("status").equals(Status.SUCCESS.toString())) {

                                        User user = new Gson().fromJson(response.getJSONObject("results").toString(), User.class);

                                        if (user != null) {

                                             // Names, interests, last-seen, username, birthday,
                                             // brand name and gender are copied as the server sent
                                             // them, while the three counts below are copied only
                                             // when present, so a missing count keeps its local
                                             // value.
                                             current_user.setInterests(user.getInterests());
                                             current_user.setFirst_name(user.getFirst_name());
                                             current_user.setLast_name(user.getLast_name());
                                             user_name.setText(String.format("%s %s", current_user.getFirst_name(), current_user.getLast_name()));
                                             current_user.setLast_seen(user.getLast_seen());
                                             current_user.setUsername(user.getUsername());
                                             current_user.setBirthday(user.getBirthday());
                                             current_user.setBrand_name(user.getBrand_name());
                                             current_user.setGender(user.getGender());
                                            if (user.getNum_of_followers() != null) {
                                                current_user.setNum_of_followers(user.getNum_of_followers());
                                                num_followers.setText(String.format("%s", current_user.getNum_of_followers()));
                                            }
                                            if (user.getNum_of_following() != null) {
                                                current_user.setNum_of_following(user.getNum_of_following());
                                                num_following.setText(String.format("%s", current_user.getNum_of_following()));
                                            }
                                            if (user.getNum_of_polls() != null) {
                                                current_user.setNum_of_polls(user.getNum_of_polls());
                                                total_poll.setText(String.format("%s", current_user.getNum_of_polls()));
                                                polls.setText(getResources().getQuantityString(R.plurals.nb_polls, current_user.getNum_of_polls()));
                                            }
                                            // Saving the merged user means the next initUser shows
                                            // these values even without a connection.
                                            DBHelper.saveUser(current_user);
                                        }


                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    L.tl(VolleyErrorHelper.getMessage(error, context));
                }
            }) ;

            // Volley runs the request in the background and delivers both listeners on the main
            // thread, which is what lets the callbacks set view text directly.
            requestQueue.add(request);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
