/*
 * Lets the signed-in user edit their profile fields and replace their avatar and cover image.
 * onCreate loads the stored user from DBHelper, and populateProfile fills the form and decodes the
 * images. On save, the fields are validated and compared with the stored user, and a Volley PUT is
 * sent only when something differs; the server's answer is merged back into the stored user. For
 * images, selectImage sets calledFrom, and the picker, crop and permission callbacks run until
 * handleCrop starts ImageUploadTask. That task uploads the file through AwsS3Service off the main
 * thread, then posts the returned URL to the avatar or background endpoint, whose callback caches
 * the result in DBHelper and redraws the image. calledFrom and the single progressDialog are
 * shared by every step of that asynchronous chain, and an app bar offset listener swaps the
 * toolbar title and scales the avatar as the header collapses.
 */
package com.valrenix.afrimus.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.gson.Gson;
import com.pkmmte.view.CircularImageView;
import com.soundcloud.android.crop.Crop;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.AwsS3Util;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.ImageDecodeAsync;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.custom_views.CustomButton;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.fragments.DatePickerSpinnerFragment;
import com.valrenix.afrimus.models.Image;
import com.valrenix.afrimus.models.User;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.AwsS3Service;
import com.valrenix.afrimus.services.UserService;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditUserProfileActivity extends AppCompatActivity implements View.OnClickListener, AppBarLayout.OnOffsetChangedListener, DatePickerSpinnerFragment.DateSetListener {

    /**
     * Collapse percentage at or above which onOffsetChanged shows the username and phone number as
     * the action bar title and subtitle; below it both are cleared.
     */
    private static final int PERCENTAGE_TO_TITLE = 90;
    /**
     * Collapse percentage that is the avatar's switch point: at or above it the avatar container
     * scales out, and at or below it the container scales back in.
     */
    private static final int PERCENTAGE_TO_SHOW_IMAGE = 20;

    FrameLayout avatar_container;
    CircularImageView user_avatar;
    ImageView cover_image;
    CustomText user_avatar_btn, user_cover_btn;
    EditText userName, firstName, lastName, phoneNumber, dateOfBirth, location;
    CustomText header_user_name, header_phone_number;
    RadioGroup radio_gender_group;
    RadioButton radioFemale, radioMale;
    CustomButton btn_update;

    /**
     * Error texts that isAllFieldValid puts on the first field that fails.
     */
    static String FIELD_REQUIRED = "Field is required";
    static String MOBILE_INVALID = "Number is invalid";

    /**
     * Cover decode size; onCreate seeds it from a dimension and the screen width, and the first
     * pre-draw of cover_image replaces it with the measured size.
     */
    private int coverImageHeight;
    private int coverImageWidth;
    /**
     * Which image flow is in progress, CHOOSE_AVATAR or CHOOSE_COVER; selectImage sets it, and the
     * permission, activity result, crop and upload callbacks read it to decide which uri field and
     * endpoint to use.
     */
    private int calledFrom;
    /**
     * Request code that only openImageChooser uses.
     */
    private static final int SELECT_PICTURE = 100;
    private static final int CHOOSE_AVATAR = 0;
    private static final int CHOOSE_COVER = 1;
    private static final int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 123;
    FragmentManager manager;

    /**
     * Stored user loaded once in onCreate; it may be null, the form is compared against it, and it
     * is updated in place after a successful PUT.
     */
    User currentUser;
    DatePickerSpinnerFragment datePickerFragment;
    /**
     * Holds the chosen birthday: populateProfile sets it from the stored birthday or now,
     * onDateSet moves it, and updateProfile formats it for the server.
     */
    Calendar calendar;

    RequestQueue requestQueue;
    VolleySingleton volleySingleton;
    ImageLoader imageLoader;

    /**
     * Latest picked or cropped image for the cover; uploadCoverImage caches it on the user and
     * decodes the new cover from it.
     */
    Uri coverUri;
    /**
     * Latest picked or cropped image for the avatar; uploadAvatar caches it on the user and
     * decodes the new avatar from it.
     */
    Uri imageUri;
    ProgressDialog progressDialog;
    private PrefManager pref;
    /**
     * Avatar decode size; onCreate sets width and height to the same me_avatar_size dimension, and
     * handleCrop skips the local preview if either is zero.
     */
    private int finalImageWidth;
    private int finalImageHeight;

    AppBarLayout appBar;
    Toolbar toolbar;
    CollapsingToolbarLayout event_collapse_toolbar;

    /**
     * Total scroll range of the app bar, read on the first offset callback and reused after that.
     */
    private int mMaxScrollSize;
    /**
     * Starts false, so the first offset callback at or below PERCENTAGE_TO_SHOW_IMAGE runs the
     * scale-in animation once.
     */
    private boolean mIsAvatarShown;

    /**
     * The order matters: sizes and currentUser are set before initiaizeViews, because
     * populateProfile, which it calls, decodes images with these sizes and reads currentUser.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_user_info);

        manager = getSupportFragmentManager();
        // One shared Volley queue and image loader serve the PUT, the upload endpoints and the
        // cover download.
        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();
        imageLoader = volleySingleton.getImageLoader();

        pref = new PrefManager(this);

        // The screen width becomes the first cover width, used until cover_image has been
        // measured.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // The first cover height comes from a dimension resource and is replaced on pre-draw.
        float height = getResources().getDimension(R.dimen.create_poll_image_size);

        coverImageHeight = (int) height;
        coverImageWidth = size.x;
        finalImageWidth = finalImageHeight = (int) (getResources().getDimension(R.dimen.me_avatar_size));

        // May be null; populateProfile then shows placeholders, and userInfoChanged returns false,
        // so no update is ever sent.
        currentUser = DBHelper.getUser();
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        // The toolbar's navigation icon acts like the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        appBar = (AppBarLayout) findViewById(R.id.app_main_appbar);
        event_collapse_toolbar = (CollapsingToolbarLayout) findViewById(R.id.event_collapse_toolbar);

        setSupportActionBar(toolbar);

        // The collapsing layout's own title is disabled so that onOffsetChanged alone sets the
        // action bar title.
        appBar.addOnOffsetChangedListener(this);
        event_collapse_toolbar.setTitleEnabled(false);
        initiaizeViews();
    }

    /**
     * Binds the views and their listeners and builds the shared progress dialog; populateProfile
     * comes last because it writes into these views and needs calendar.
     */
    private void initiaizeViews() {
        cover_image = (ImageView) findViewById(R.id.cover_image);
        user_avatar = (CircularImageView) findViewById(R.id.user_avatar);
        avatar_container = (FrameLayout) findViewById(R.id.avatar_container);
        header_user_name = (CustomText) findViewById(R.id.header_user_name);
        header_phone_number = (CustomText) findViewById(R.id.header_phone_number);
        user_avatar_btn = (CustomText) findViewById(R.id.user_avatar_btn);
        user_cover_btn = (CustomText) findViewById(R.id.user_cover_btn);
        // The listener removes itself, so it runs only on the first pre-draw. populateProfile runs
        // before that, so the first cover decodes use the estimated size from onCreate, and later
        // uploads use the measured one.
        cover_image.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                cover_image.getViewTreeObserver().removeOnPreDrawListener(this);
                coverImageHeight = cover_image.getMeasuredHeight();
                coverImageWidth = cover_image.getMeasuredWidth();
                return true;
            }
        });
        // Created here so that populateProfile can set it from the stored birthday.
        calendar = Calendar.getInstance();
        dateOfBirth = (EditText) findViewById(R.id.date_of_birth);
        // Not focusable, so a tap does not bring up the keyboard; it reaches onClick, which opens
        // the date picker.
        dateOfBirth.setFocusable(false);
        dateOfBirth.setClickable(true);
        dateOfBirth.setOnClickListener(this);
        firstName = (EditText) findViewById(R.id.first_name);
        lastName = (EditText) findViewById(R.id.last_name);
        userName = (EditText) findViewById(R.id.user_name);
        phoneNumber = (EditText) findViewById(R.id.mobile_no);
        location = (EditText) findViewById(R.id.location);
        radio_gender_group = (RadioGroup) findViewById(R.id.radio_gender_group);
        radioMale = (RadioButton) findViewById(R.id.radio_male);
        radioFemale = (RadioButton) findViewById(R.id.radio_female);
        btn_update = (CustomButton) findViewById(R.id.btn_update);

        // One dialog is shared by the PUT, the upload task and the upload callbacks; since it
        // cannot be cancelled, it stays up until one of those paths dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.dialog_processing);
        progressDialog.setMessage(getResources().getString(R.string.dialog_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);

        cover_image.setOnClickListener(this);
        user_avatar.setOnClickListener(this);
        btn_update.setOnClickListener(this);
        user_avatar_btn.setOnClickListener(this);
        user_cover_btn.setOnClickListener(this);
        avatar_container.setOnClickListener(this);
        populateProfile();
    }

    /**
     * The avatar, its button and its container all open the avatar flow; the cover image and its
     * button open the cover flow.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_update:
                saveChange();
                break;
            case R.id.cover_image:
                selectImage(CHOOSE_COVER);
                break;
            case R.id.user_avatar:
                selectImage(CHOOSE_AVATAR);
                break;
            case R.id.user_avatar_btn:
                selectImage(CHOOSE_AVATAR);
                break;
            case R.id.user_cover_btn:
                selectImage(CHOOSE_COVER);
                break;
            case R.id.date_of_birth:
                showDateDialog();
                break;
            case R.id.avatar_container:
                selectImage(CHOOSE_AVATAR);
                break;
        }
    }

    /**
     * Turns the app bar offset into a collapse percentage that drives the title and the avatar
     * scale.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (mMaxScrollSize == 0)
            mMaxScrollSize = appBarLayout.getTotalScrollRange();

        // Integer percentage, truncated. For example, with a range of 400, an offset of -360 gives
        // 360*100/400 = 90, so the title shows, and an offset of -80 gives 20.
        int currentScrollPercentage = (Math.abs(verticalOffset)) * 100
                / mMaxScrollSize;

        // The title needs a stored user; below the threshold both the title and subtitle are set
        // to empty strings.
        if (currentScrollPercentage >= PERCENTAGE_TO_TITLE) {
            if (currentUser != null && getSupportActionBar() != null) {
                getSupportActionBar().setTitle(currentUser.getUsername());
                getSupportActionBar().setSubtitle(currentUser.getPhone_number());
            }
        } else {
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("");
                getSupportActionBar().setSubtitle("");
            }
        }

        // At exactly 20 percent both blocks run. If the avatar was shown, this block hides it and
        // the next block shows it again, so it ends with mIsAvatarShown true and a scale-in
        // started last.
        if (currentScrollPercentage >= PERCENTAGE_TO_SHOW_IMAGE) {
            if (mIsAvatarShown) {
                mIsAvatarShown = false;
                avatar_container.animate().scaleY(0).scaleX(0).setDuration(200).start();
            }
        }

        if (currentScrollPercentage <= PERCENTAGE_TO_SHOW_IMAGE) {
            if (!mIsAvatarShown) {
                mIsAvatarShown = true;
                avatar_container.animate().scaleY(1).scaleX(1).start();            }
        }
    }

    MenuItem bottomSheetClose;

    /**
     * Inflates bottom_sheet_menu and keeps its close item in bottomSheetClose.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.bottom_sheet_menu, menu);
        bottomSheetClose = menu.findItem(R.id.action_close);
        return true;
    }

    /**
     * The home (up) item finishes the activity; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Validation stops at the first invalid field. The PUT is sent only when a field differs from
     * the stored user; otherwise nothing is sent and only a log line is written.
     */
    public void saveChange() {
        if (!isAllFieldValid()) {
            L.d("All fields not valid");
            return;
        }
        if (userInfoChanged()) {
            L.d("User Info changed");
            updateProfile();
        } else {
            L.d("User info not change");
        }
    }

    /**
     * Compares trimmed field text with the stored user. A stored value that is null is skipped, so
     * filling a field that was empty on the server does not count as a change. A null currentUser
     * gives false.
     */
    private boolean userInfoChanged() {
        if (currentUser != null) {
            if (currentUser.getFirst_name() != null && !currentUser.getFirst_name().equals(firstName.getText().toString().trim())) {
                L.d("Name", currentUser.getFirst_name());
                return true;
            }
            if (currentUser.getLast_name() != null && !currentUser.getLast_name().equals(lastName.getText().toString().trim())) {
                L.d("Name", currentUser.getLast_name());
                return true;
            }
            if (currentUser.getUsername() != null && !currentUser.getUsername().equals(userName.getText().toString().trim())) {
                L.d("Name", currentUser.getUsername());
                return true;
            }
            if (currentUser.getFirst_name() != null && !currentUser.getFirst_name().equals(firstName.getText().toString().trim())) {
                L.d("Name", currentUser.getFirst_name());
                return true;
            }
            if (currentUser.getPhone_number() != null && !currentUser.getPhone_number().equals(phoneNumber.getText().toString().trim())) {
                L.d(currentUser.getPhone_number());
                return true;
            }
            // The checked button maps to "M" for radio_male and to "F" for any other id, including
            // -1 when no button is checked.
            if (currentUser.getGender() != null && !(radio_gender_group.getCheckedRadioButtonId() == R.id.radio_male ? "M" : "F").equals(currentUser.getGender())) {
                L.d(currentUser.getGender());
                return true;
            }
            if (currentUser.getLocation() != null && !currentUser.getLocation().equals(location.getText().toString().trim())) {
                L.d(currentUser.getLocation());
                return true;
            }
            // The server-formatted calendar date is compared as a string with the stored birthday,
            // so both must use the same text format to match.
            if (currentUser.getBirthday() != null &&
                    !currentUser.getBirthday().equals(CommonFuncs.formatDateToServer(calendar.getTime()))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the PUT body from the untrimmed field text; change detection trimmed the text, so the
     * spaces around a value are sent as typed.
     */
    private void updateProfile() {
        JSONObject body = new JSONObject();
        try {
            body.put("phone_number", phoneNumber.getText().toString());
            body.put("first_name", firstName.getText().toString());
            body.put("last_name", lastName.getText().toString());
            body.put("is_android", true);
            body.put("username", userName.getText().toString());
            // The gender value comes from the radio tags that populateProfile sets in its
            // non-null-user branch. This method runs only after userInfoChanged has found a
            // difference, which needs a non-null currentUser, so the tags are present.
            if (radio_gender_group.getCheckedRadioButtonId() == R.id.radio_male) {
                body.put("gender", radioMale.getTag().toString());
            } else {
                body.put("gender", radioFemale.getTag().toString());
            }
            body.put("birthday", CommonFuncs.formatDateToServer(calendar.getTime()));
            // latlng is always sent as "0,0", and the location text is not part of the body.
            body.put("latlng", "0,0");
            // The dialog is shown before the request is queued, and both the success and error
            // listeners dismiss it.
            progressDialog.show();
            CustomJSONObject updateUserRequest = new CustomJSONObject(Request.Method.PUT, UserService.URL_UPDATE_USER, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // The success toast is shown before the response is parsed, so it also appears
                    // when "results" is missing.
                    L.tl(getString(R.string.user_updated));
                    progressDialog.dismiss();
                    try {
                        // Merges server values into the stored user. Follower, following and poll
                        // counts keep their old values when the response omits them. Location is
                        // not copied from the response.
                        User user = new Gson().fromJson(response.getJSONObject("results").toString(), User.class);
                        if (user != null) {
                            currentUser.setInterests(user.getInterests());
                            currentUser.setLast_name(user.getLast_name());
                            currentUser.setFirst_name(user.getFirst_name());
                            currentUser.setPhone_number(user.getPhone_number());
                            currentUser.setLast_seen(user.getLast_seen());
                            currentUser.setUsername(user.getUsername());
                            currentUser.setBirthday(user.getBirthday());
                            currentUser.setBrand_name(user.getBrand_name());
                            currentUser.setGender(user.getGender());
                            if (user.getNum_of_followers() != null) {
                                currentUser.setNum_of_followers(user.getNum_of_followers());
                            }
                            if (user.getNum_of_following() != null) {
                                currentUser.setNum_of_following(user.getNum_of_following());
                            }
                            if (user.getNum_of_polls() != null) {
                                currentUser.setNum_of_polls(user.getNum_of_polls());
                            }
                            // Saved only when "results" parses. Because currentUser itself is
                            // updated, later change checks compare against the server's values
                            // rather than the old ones.
                            DBHelper.saveUser(currentUser);
                        }
                    } catch (JSONException e) {

                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    L.tl(VolleyErrorHelper.getMessage(error, EditUserProfileActivity.this));
                    progressDialog.dismiss();
                }
            });
            // Volley runs the request off the main thread and delivers both listeners on the main
            // thread, where views and the dialog can be touched.
            requestQueue.add(updateUserRequest);
        } catch (JSONException e) {
        }
    }

    /**
     * Sends the uploaded file's URL to the avatar endpoint. On success it stores the returned
     * avatar and thumbnail URLs, caches the local uri, and redraws the avatar from the local file.
     */
    private void uploadAvatar(String url) {
        JSONObject body = new JSONObject();
        try {
            body.put("avatar", url);
            CustomJSONObject jsonobjReq = new CustomJSONObject(Request.Method.POST, UserService.URL_UPLOAD_AVATAR_URL, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        L.d("UPLOAD_RESPONSE", response.toString());
                        // Without "results" nothing is stored and no toast is shown, but the
                        // finally block still dismisses the dialog.
                        if (response.has("results")) {
                            JSONObject imageObj = response.getJSONObject("results");
                            // The user is read again from DBHelper, not taken from currentUser,
                            // and each URL key that is present goes to both PrefManager and that
                            // user.
                            User user = DBHelper.getUser();
                            if (imageObj != null) {
                                if (imageObj.has("avatar_thumb")) {
                                    pref.setAvatarThumb(imageObj.getString("avatar_thumb"));
                                    if (user != null) {
                                        user.setAvatar_thumb(imageObj.getString("avatar_thumb"));
                                    }
                                }
                                if (imageObj.has("avatar")) {
                                    pref.setAvatar(imageObj.getString("avatar"));
                                    if (user != null) {
                                        user.setAvatar(imageObj.getString("avatar"));
                                    }
                                }
                            }
                            // Caching the local uri lets populateProfile decode the avatar from
                            // disk next time instead of showing a placeholder.
                            if (user != null) {
                                user.setAvatarUri(imageUri.toString()); // Cache image Uri
                                DBHelper.saveUser(user);
                            }
                            // The image is decoded from the cropped local file at the avatar size,
                            // not downloaded from the returned URL.
                            String realPath = AwsS3Util.getPath(getBaseContext(), imageUri);
                            Image image = new Image();
                            image.setPath(realPath);
                            image.setWidth(finalImageWidth);
                            image.setHeight(finalImageHeight);
                            new ImageDecodeAsync(user_avatar).execute(image);
                            L.tl("Image successfully uploaded");
                        }
                    } catch (JSONException | URISyntaxException e) {
                        L.tl(getResources().getString(R.string.generic_error));
                    } finally {
                        // The dialog is dismissed on every path here, including a caught JSON or
                        // URI exception.
                        progressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    L.tl(VolleyErrorHelper.getMessage(error, EditUserProfileActivity.this));
                    progressDialog.dismiss();
                }
            });
            requestQueue.add(jsonobjReq);
        } catch (JSONException e) {
            // Reached only if building the body fails; no request is queued, so the dialog is
            // dismissed here.
            L.tl(VolleyErrorHelper.getMessage(getResources().getString(R.string.generic_error), this));
            progressDialog.dismiss();
        }
    }

    /**
     * Sends the uploaded cover URL to the background image endpoint; the response is only logged,
     * and success is assumed on any non-error reply.
     */
    private void uploadCoverImage(final String url) {
        JSONObject body = new JSONObject();
        try {
            // The URL goes under the key "avatar" even for the cover.
            body.put("avatar", url);
            CustomJSONObject jsonobjReq = new CustomJSONObject(Request.Method.POST, UserService.URL_UPLOAD_BACK_GROUND_IMAGE, body, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        L.d("UPLOAD_RESPONSE", response.toString());
                        User user = DBHelper.getUser();
                        if (user != null) {
                            user.setCoverImageUri(coverUri.toString()); // Cache image Uri
                            // The URL from the upload is stored as background_image, together with
                            // the local uri, so later loads can use either one.
                            user.setBackground_image(url);
                            DBHelper.saveUser(user);
                        }
                        // The cover is redrawn from the local file at the measured cover size.
                        String realPath = AwsS3Util.getPath(getBaseContext(), coverUri);
                        Image image = new Image();
                        image.setPath(realPath);
                        image.setWidth(coverImageWidth);
                        image.setHeight(coverImageHeight);
                        new ImageDecodeAsync(cover_image).execute(image);
                        L.tl("Image successfully uploaded");
                    } catch (URISyntaxException e) {
                        L.tl(getResources().getString(R.string.generic_error));
                    } finally {
                        progressDialog.dismiss();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    L.tl(VolleyErrorHelper.getMessage(error, EditUserProfileActivity.this));
                    progressDialog.dismiss();
                }
            });
            requestQueue.add(jsonobjReq);
        } catch (JSONException e) {
            L.tl(VolleyErrorHelper.getMessage(getResources().getString(R.string.generic_error), this));
            progressDialog.dismiss();
        }
    }

    /**
     * Fills the form from currentUser. The avatar comes from the cached local uri, or else a
     * gender placeholder. The cover comes from the cached local uri, then the network URL, then
     * no_image.
     */
    private void populateProfile() {
        if (currentUser != null) {
            L.d("user_exist", new Gson().toJson(currentUser));
            // An avatar uri that cannot be resolved to a path falls back to the same gender
            // placeholder as a missing one.
            if (currentUser.getAvatarUri() != null) {
                try {
                    String realPath = AwsS3Util.getPath(this, Uri.parse(currentUser.getAvatarUri()));
                    Image image = new Image();
                    image.setPath(realPath);
                    image.setWidth(finalImageWidth);
                    image.setHeight(finalImageHeight);
                    new ImageDecodeAsync(user_avatar).execute(image);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    Image image = new Image();
                    image.setResources(getResources());
                    // A gender of "F" after trimming gives the woman placeholder; anything else,
                    // including null, gives the man placeholder.
                    image.setResId(currentUser.getGender() != null && currentUser.getGender().trim().equals("F") ? R.drawable.woman_placeholder : R.drawable.man_placeholder);
                    image.setWidth(finalImageWidth);
                    image.setHeight(finalImageHeight);
                    new ImageDecodeAsync(user_avatar).execute(image);
                }
            } else {
                Image image = new Image();
                image.setResources(getResources());
                image.setResId(currentUser.getGender() != null && currentUser.getGender().trim().equals("F") ? R.drawable.woman_placeholder : R.drawable.man_placeholder);
                image.setWidth(finalImageWidth);
                image.setHeight(finalImageHeight);
                new ImageDecodeAsync(user_avatar).execute(image);
            }
            // A cached local cover uri is tried first so the cover can be decoded without a
            // network fetch.
            if (currentUser.getCoverImageUri() != null) {
                try {
                    String realPath = AwsS3Util.getPath(this, Uri.parse(currentUser.getCoverImageUri()));
                    Image image = new Image();
                    image.setPath(realPath);
                    image.setWidth(coverImageWidth);
                    image.setHeight(coverImageHeight);
                    new ImageDecodeAsync(cover_image).execute(image);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    Image image = new Image();
                    image.setResources(getResources());
                    image.setResId(R.drawable.no_image);
                    image.setWidth(coverImageWidth);
                    image.setHeight(coverImageHeight);
                    new ImageDecodeAsync(cover_image).execute(image);
                }
            } else if (currentUser.getBackground_image() != null) {
                // Volley calls onResponse right away with a null bitmap when the image is not
                // cached, so no_profile is shown while loading and is replaced when the bitmap
                // arrives; a failed load decodes no_image instead.
                imageLoader.get(currentUser.getBackground_image(), new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                        if (response.getBitmap() != null) {
                            cover_image.setImageBitmap(response.getBitmap());
                        } else {
                            cover_image.setImageResource(R.drawable.no_profile);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Image image = new Image();
                        image.setResources(getResources());
                        image.setResId(R.drawable.no_image);
                        image.setWidth(coverImageWidth);
                        image.setHeight(coverImageHeight);
                        new ImageDecodeAsync(cover_image).execute(image);
                    }
                });
            } else {
                // With no cover source at all, no_image is decoded at the cover size.
                Image image = new Image();
                image.setResources(getResources());
                image.setResId(R.drawable.no_image);
                image.setWidth(coverImageWidth);
                image.setHeight(coverImageHeight);
                new ImageDecodeAsync(cover_image).execute(image);
            }
            firstName.setText(currentUser.getFirst_name());
            lastName.setText(currentUser.getLast_name());
            userName.setText(currentUser.getUsername());
            phoneNumber.setText(currentUser.getPhone_number());
            location.setText(currentUser.getLocation());
            header_user_name.setText(currentUser.getUsername());
            header_phone_number.setText(currentUser.getPhone_number());
            // The date text shows the stored birthday, but if parsing fails the calendar falls
            // back to now, so the text and calendar can differ.
            if (currentUser.getBirthday() != null) {
                dateOfBirth.setText(CommonFuncs.formatDateString(currentUser.getBirthday()));
                Date d = CommonFuncs.parseDateString(currentUser.getBirthday());
                if (d != null) {
                    calendar.setTime(d);
                } else {
                    calendar.setTime(new Date());
                }
            } else {
                // With no stored birthday, the field shows today's date, so the date field is
                // never empty for a stored user.
                calendar.setTime((new Date()));
                dateOfBirth.setText(CommonFuncs.formatDate(calendar.getTime()));
            }
            // These tags are the gender values that updateProfile sends.
            radioMale.setTag("M");
            radioFemale.setTag("F");
            // A trimmed "M" checks male, and any other non-null value checks female. A null gender
            // leaves both unchecked, which the change check and the PUT then treat as female.
            if (currentUser.getGender() != null) {
                if (currentUser.getGender().trim().equals("M")) {
                    radioMale.setChecked(true);
                } else {
                    radioFemale.setChecked(true);
                }
            }
        } else {
            // Without a user, only placeholder images are shown, the fields stay empty and the
            // radio tags are not set.
            L.d("user doesn't exist");
            Image image = new Image();
            image.setResId(R.drawable.man_placeholder);
            image.setResources(getResources());
            image.setWidth(finalImageWidth);
            image.setHeight(finalImageHeight);
            new ImageDecodeAsync(user_avatar).execute(image);

            Image image1 = new Image();
            image1.setResources(getResources());
            image1.setResId(R.drawable.no_image);
            image1.setWidth(coverImageWidth);
            image1.setHeight(coverImageHeight);
            new ImageDecodeAsync(cover_image).execute(image1);
        }
    }

    /**
     * Starts the image flow for the avatar or the cover.
     */
    @SuppressLint("NewApi")
    private void selectImage(int choice) {
        // Set first, because every later callback in the flow reads it to pick the target.
        calledFrom = choice;
        // If camera or storage access needs an explicit grant, both permissions are requested with
        // the camera-capture code, and onRequestPermissionsResult opens the picker if the first
        // result, the camera, is granted.
        if (CropImage.isExplicitCameraPermissionRequired(this) || CommonFuncs.isExplicitStorageRequired(this)) {

            // request permissions and handle the result in onRequestPermissionsResult()
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE);
        } else {
            // The picker's result arrives in onActivityResult with
            // PICK_IMAGE_CHOOSER_REQUEST_CODE.
            CropImage.startPickImageActivity(this);
        }
    }

    /**
     * Completes whichever flow stopped to ask for permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // This code is requested from onActivityResult after it has stored the picked uri in
        // imageUri or coverUri, so the matching field is cropped here.
        if (requestCode == CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE) {
            // Only the first grant result is checked, and either uri being non-null is enough to
            // continue.
            if ((imageUri != null || coverUri != null) && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if (calledFrom == CHOOSE_AVATAR)
                    beginCropImage(imageUri);
                else
                    beginCropImage(coverUri);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        } else if (requestCode == CropImage.CAMERA_CAPTURE_PERMISSIONS_REQUEST_CODE) {
            // When the camera permission is granted, the picker opens and the flow continues as if
            // no permission had been needed.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                CropImage.startPickImageActivity(this);
            } else {
                Toast.makeText(this, "Cancelling, required permissions are not granted", Toast.LENGTH_LONG).show();
            }
        }
    }

    private void showDateDialog() {
        // newInstance makes a picker on the calendar's date at every opening.
        datePickerFragment = DatePickerSpinnerFragment.newInstance(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        if (!datePickerFragment.isVisible()) {
            datePickerFragment.show(manager, "datePicker");
            datePickerFragment.setDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    private boolean isEmpty(String str) {
        return (str == null || str.trim().isEmpty());
    }

    /**
     * Checks only the length. For example, "0801234567" passes with 10 characters, and spaces or
     * symbols count toward the length while digits are not checked.
     */
    private boolean isPhoneNumberValid(String number) {
        return number.length() >= 10;
    }

    /**
     * Checks the fields in a fixed order and sets an error only on the first failing field; errors
     * set earlier are not cleared here.
     */
    private boolean isAllFieldValid() {
        if (isEmpty(firstName.getText().toString())) {
            firstName.setError(FIELD_REQUIRED);
            return false;
        }

        if (isEmpty(lastName.getText().toString())) {
            lastName.setError(FIELD_REQUIRED);
            return false;
        }

        if (isEmpty(userName.getText().toString())) {
            userName.setError(FIELD_REQUIRED);
            return false;
        }

        if (isEmpty(phoneNumber.getText().toString())) {
            phoneNumber.setError(FIELD_REQUIRED);
            return false;
        }

        if (isEmpty(phoneNumber.getText().toString())) {
            phoneNumber.setError(FIELD_REQUIRED);
            return false;
        }
        if (isEmpty(dateOfBirth.getText().toString())) {
            dateOfBirth.setError(FIELD_REQUIRED);
            return false;
        }

        if (!isPhoneNumberValid(phoneNumber.getText().toString())) {
            phoneNumber.setError(MOBILE_INVALID);
            return false;
        }
        return true;
    }

    /**
     * The chosen date must be earlier than now. Otherwise an error is shown and the date text and
     * calendar are left unchanged.
     */
    @Override
    public void onDateSet(int year, int month, int day) {
        // Working on a clone leaves calendar untouched when the date is rejected.
        Calendar chosen = (Calendar) calendar.clone();
        // set changes only the date, so the time of day is kept. For example, if calendar holds
        // 10:00 today and it is now 10:05, picking today gives a gap of 5 minutes and the date is
        // accepted.
        chosen.set(year, month, day);
        Date currentDate = new Date();
        // Zero or negative means the chosen moment is now or in the future.
        long diffInMills = currentDate.getTime() - chosen.getTimeInMillis();
        if (diffInMills <= 0) {
            dateOfBirth.setError(getResources().getString(R.string.dob_incorrect));
            return;
        }
        // Only an accepted date reaches calendar, which updateProfile later sends.
        calendar.set(year, month, day);
        dateOfBirth.setText(CommonFuncs.formatDate(calendar.getTime()));
    }

    @Override
    public void onDestroy() {
        // Dismissed so that the dialog does not outlive the activity's window.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Opens the gallery picker with SELECT_PICTURE as the request code.
     */
    void openImageChooser() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, SELECT_PICTURE);
    }

    /**
     * Three independent checks handle the picker result, CropImage's crop result and the Crop
     * library result, in that order.
     */
    @SuppressLint("NewApi")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A picked image goes to cropping, unless reading it first needs the storage permission.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri pickedUri = CropImage.getPickImageResultUri(EditUserProfileActivity.this, data);

            // Reading the picked URI may need the storage permission; ask for it before cropping
            if (CropImage.isReadExternalStoragePermissionsRequired(EditUserProfileActivity.this, pickedUri)) {
                // The uri is saved so that onRequestPermissionsResult can crop it after the grant.
                if (calledFrom == CHOOSE_AVATAR)
                    imageUri = pickedUri;
                else
                    coverUri = pickedUri;
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        CropImage.PICK_IMAGE_PERMISSIONS_REQUEST_CODE);
            } else {
                // no permissions required or already granted, can start crop image activity
                beginCropImage(pickedUri);
            }
        }

        // A CropImage result, started from beginCropImage.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            // The cropped uri replaces the field for the current flow and is handed to handleCrop
            // for preview and upload.
            if (resultCode == RESULT_OK) {
                if (calledFrom == CHOOSE_AVATAR)
                    imageUri = result.getUri();
                else
                    coverUri = result.getUri();
                handleCrop(result.getUri());
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }
        }

        // Results from the Crop library, started by beginCrop; any non-OK result only writes a log
        // line.
        if (resultCode == RESULT_OK) {
            // The output uri is stored for the current flow, and handleCrop(Intent) reads the same
            // output again.
            if (requestCode == Crop.REQUEST_CROP) {
                L.e("image_crop", "uri string " + Crop.getOutput(data).getPath());
                if (calledFrom == CHOOSE_AVATAR)
                    imageUri = Crop.getOutput(data);
                else
                    coverUri = Crop.getOutput(data);
                handleCrop(data);
            } else if (requestCode == Crop.RESULT_ERROR) {
                L.d("dddd", "crop error");
            }
        } else {
            L.d("REQUEST_CROP", "Failed");
        }
    }

    /**
     * Starts a square crop with the Crop library into the app's private files directory; the
     * result comes back as Crop.REQUEST_CROP.
     */
    private void beginCrop(Uri source) {
        // The file name is nanoTime plus the source's extension. For example, "/x/pic.jpg" at time
        // 123 gives "123.jpg".
        String outputFileNameBase = String.valueOf(System.nanoTime());
        try {
            String path = AwsS3Util.getPath(this, source);
            File saveFile = new File(getFilesDir(), outputFileNameBase + path.substring(path.lastIndexOf(".")));
            saveFile.deleteOnExit();
            // Built again from the same name, so it points to the same file as saveFile, which is
            // marked for deletion on exit.
            Uri destination = Uri.fromFile(new File(getFilesDir(), outputFileNameBase + path.substring(path.lastIndexOf("."))));
            if (calledFrom == CHOOSE_AVATAR)
                imageUri = destination;
            else
                coverUri = destination;
            // The destination is stored before the crop starts, so onActivityResult and the upload
            // callbacks see the output uri.
            Crop.of(source, destination).asSquare().start(this);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the CropImage activity with a fixed 1:1 frame and output limited to between 100 and
     * 2000 pixels per side; the result comes back under CROP_IMAGE_ACTIVITY_REQUEST_CODE.
     */
    private void beginCropImage(Uri source) {
        CropImage.activity(source).setGuidelines(CropImageView.Guidelines.ON).setAspectRatio(1, 1)
                .setFixAspectRatio(true).setMinCropResultSize(100, 100).setMaxCropResultSize(2000, 2000)
                .setInitialCropWindowPaddingRatio(0).setAutoZoomEnabled(true)
                .start(this);
    }

    /**
     * Resolves the cropped uri to a file path and starts the upload; any exception ends the method
     * with nothing shown or uploaded.
     */
    private void handleCrop(Uri resultUri) {
        try {
            String outpath = AwsS3Util.getPath(this, resultUri);
            if (outpath != null) {
                // A calledFrom value other than the two choices does nothing.
                switch (calledFrom) {
                    case CHOOSE_AVATAR:
                        // The avatar is previewed from the local file at once, before the upload
                        // finishes.
                        if (finalImageWidth != 0 && finalImageHeight != 0) {
                            Image image = new Image();
                            image.setPath(outpath);
                            image.setWidth(finalImageWidth);
                            image.setHeight(finalImageHeight);
                            new ImageDecodeAsync(user_avatar).execute(image);
                        }
                        // The upload task keeps the dialog up until the later endpoint callback
                        // dismisses it.
                        new ImageUploadTask().execute(new File(outpath));
                        break;
                    // The cover is not previewed here; it is drawn only after uploadCoverImage
                    // succeeds.
                    case CHOOSE_COVER:
                        new ImageUploadTask().execute(new File(outpath));
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same steps as handleCrop(Uri), for an output from the Crop library; an exception is logged
     * with its message.
     */
    private void handleCrop(Intent result) {
        try {
            String outpath = AwsS3Util.getPath(this, Crop.getOutput(result));
            if (outpath != null) {
                switch (calledFrom) {
                    case CHOOSE_AVATAR:
                        if (finalImageWidth != 0 && finalImageHeight != 0) {
                            Image image = new Image();
                            image.setPath(outpath);
                            image.setWidth(finalImageWidth);
                            image.setHeight(finalImageHeight);
                            new ImageDecodeAsync(user_avatar).execute(image);
                        }
                        new ImageUploadTask().execute(new File(outpath));
                        break;
                    case CHOOSE_COVER:
                        new ImageUploadTask().execute(new File(outpath));
                        break;
                }
            }
        } catch (Exception e) {
            L.d("URI_TO_PATH", e.getMessage());
        }
    }

    /**
     * Uploads one file off the main thread, then hands the URL to the avatar or cover endpoint
     * according to calledFrom at the time the upload finishes.
     */
    class ImageUploadTask extends AsyncTask<File, Void, Map<String, Object>> {

        /**
         * Runs on the main thread before the upload and shows the shared dialog with its own
         * message.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog.setMessage("Please wait....");
            progressDialog.show();
            L.d("Uploading Image....");
        }

        /**
         * Only the first file is uploaded, with the file name as its name.
         */
        @Override
        protected Map<String, Object> doInBackground(File... params) {
            return AwsS3Service.uploadAvatar(params[0], params[0].getName());
        }

        /**
         * Runs on the main thread with the map returned by the upload.
         */
        @Override
        protected void onPostExecute(Map<String, Object> resultMap) {
            super.onPostExecute(resultMap);
            if (resultMap != null) {
                // A "result" entry is the uploaded URL; the dialog stays up because the endpoint
                // request's callbacks dismiss it.
                if (resultMap.containsKey("result")) {
                    if (calledFrom == CHOOSE_AVATAR)
                        uploadAvatar(resultMap.get("result").toString());
                    else
                        uploadCoverImage(resultMap.get("result").toString());
                } else {
                    if (resultMap.containsKey("error")) {
                        L.e("ERROR", resultMap.get("error").toString());
                    } else {
                        L.e("GENERAL_ERROR", "error");
                    }
                    // Without a result, the error or a generic message is logged and the dialog
                    // closes, with no toast shown.
                    progressDialog.dismiss();
                }
            } else {
                // A null map ends the flow with a toast and closes the dialog.
                L.tl("Upload failed");
                progressDialog.dismiss();
            }
        }
    }
}
