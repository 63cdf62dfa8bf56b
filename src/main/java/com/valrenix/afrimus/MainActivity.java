/*
 * Runs the main screen: a ViewPager with three pages that a bottom bar switches between, with the
 * toolbar title following the selected tab. Before any layout is built, onCreate sends users who
 * have not finished sign-up to CompleteSignUpActivity and copies the saved auth token into
 * GlobalVars. On a fresh start or login it also registers the OneSignal player id with the server
 * and sends a default tag once. While the activity is resumed, two receivers are live:
 * connectivity changes toggle a banner, and a local "ACTION_LOGOUT" broadcast opens LogoutDialog.
 * That dialog's callback clears preferences and the database, then restarts at LoginActivity.
 */
package com.valrenix.afrimus;

import android.app.Dialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.NavigationView;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.onesignal.OneSignal;
import com.roughike.bottombar.BottomBar;
import com.roughike.bottombar.OnMenuTabClickListener;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.GlobalVars;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.activities.CompleteSignUpActivity;
import com.valrenix.afrimus.activities.LoginActivity;
import com.valrenix.afrimus.adapters.NotificationActivity;
import com.valrenix.afrimus.activities.SearchableActivity;
import com.valrenix.afrimus.adapters.TimelineTabPagerAdapter;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.fragments.LogoutDialog;
import com.valrenix.afrimus.models.User;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.UserService;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener
        , View.OnClickListener, OnMenuTabClickListener, LogoutDialog.LogoutDialogListener {
    /**
     * Taken from VolleySingleton in onCreate. It is used only by sendPlayerId.
     */
    RequestQueue requestQueue;
    VolleySingleton volleySingleton;
    FragmentManager manager;
    /**
     * Banner that the connectivity receiver shows with a no-internet message and hides again once
     * a network is available.
     */
    CustomText txt_top_info;
    /**
     * Loaded once from DBHelper in onCreate and may be null. It is read for the "me" tab title and
     * passed to NotificationActivity.
     */
    User currentUser;
    MenuItem searchMenuItem;
    private ViewPager mPager;
    private BottomBar mBottomBar;
    private CollapsingToolbarLayout mCollapsingToolbarLayout;
    Toolbar toolbar;

    /**
     * Registered in onResume and unregistered in onPause, so the banner only reacts while this
     * activity is in front.
     */
    BroadcastReceiver connectivityChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // A null active network counts as disconnected, so the banner is shown.
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            if (isConnected) {

                L.d("NET", "connecte" + isConnected);
                txt_top_info.setVisibility(View.GONE);

            } else {

                L.d("NET", "not connecte" + isConnected);
                txt_top_info.setVisibility(View.VISIBLE);
                txt_top_info.setText(getString(R.string.no_internet));

            }
        }
    };


    /**
     * Registered with LocalBroadcastManager for "ACTION_LOGOUT", so it only receives broadcasts
     * sent inside this app.
     */
    BroadcastReceiver logoutReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogoutDialog.newIntance().show(getSupportFragmentManager(), "LOGOUT_OUT");
        }
    };


    private PrefManager pref;
    Handler mHandler;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        pref = new PrefManager(this);
        currentUser = DBHelper.getUser();
        String token = pref.getAuthToken();

        // During sign-up the token is applied only when the setup level is non-zero, and the user
        // is sent on to that level through the "MOVE_TO" extra. finish() does not return from
        // onCreate, so the setup below still runs.
        if (pref.isSettingUp()) {
            if (token != null && pref.getSetUpLevel() != 0) {
                GlobalVars.TOKEN = token;
            }
            Intent intent = new Intent(MainActivity.this, CompleteSignUpActivity.class);
            intent.putExtra("MOVE_TO", pref.getSetUpLevel());
            startActivity(intent);
            finish();
        } else {
            if (token != null) {
                GlobalVars.TOKEN = token;
            }
        }

        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();

        // The flag is cleared right after the callback is registered, so the player id is sent at
        // most once per fresh start or login. The callback itself may run later, on OneSignal's
        // schedule.
        if (pref.getFreshStartOrLogin()) {
            OneSignal.idsAvailable(new OneSignal.IdsAvailableHandler() {
                @Override
                public void idsAvailable(String userId, String registrationId) {
                    sendPlayerId(userId);
                }
            });
            pref.setFreshStartOrLogin(false);

            // The tag JSON is stored locally after being sent, so the default
            // "allow_notifications" tag goes out only while nothing is stored.
            if (DBHelper.getOnesignalTags() == null) {
                try {
                    JSONObject tags = new JSONObject();
                    tags.put("allow_notifications", true);
                    OneSignal.sendTags(tags);
                    DBHelper.setOnesignalTags(tags.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }


        }
        setContentView(R.layout.activity_main);
        manager = getSupportFragmentManager();
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) findViewById(R.id.root_coordinator);
        mCollapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(R.id.collapsing_toolbar_layout);
        toolbar = (Toolbar) findViewById(R.id.app_bar);
        mCollapsingToolbarLayout.setTitleEnabled(false);
        setSupportActionBar(toolbar);
        txt_top_info = (CustomText) findViewById(R.id.txt_top_info);
        mPager = (ViewPager) findViewById(R.id.view_pager);
        // The bottom-bar handler switches this pager between pages 0, 1 and 2.
        TimelineTabPagerAdapter tabPagerAdapter = new TimelineTabPagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(tabPagerAdapter);
        // A limit of 3 keeps the fragments of all three pages alive as the user switches tabs.
        mPager.setOffscreenPageLimit(3);


        mHandler = new Handler(Looper.getMainLooper());

        // Passing savedInstanceState restores the selected tab, which onSaveInstanceState writes
        // through mBottomBar.
        mBottomBar = BottomBar.attachShy(coordinatorLayout, findViewById(R.id.ic_bottom_fragments_container), savedInstanceState);
        mBottomBar.useFixedMode();

        mBottomBar.noTabletGoodness();
        mBottomBar.setItems(R.menu.menu_bottombar);

        // Tab taps are routed to onMenuTabSelected and onMenuTabReSelected.
        mBottomBar.setOnMenuTabClickListener(this);


        mBottomBar.setTextAppearance(R.style.BottomBarTextAppearance);
        mBottomBar.setTypeFace("fonts/Roboto-Regular.ttf");
        // Matches the title to the home tab, which is the one shown at first.
        toolbar.setTitle(getResources().getString(R.string.home));
        mCollapsingToolbarLayout.setTitle(getResources().getString(R.string.home));


    }

    @Override
    protected void onResume() {

        super.onResume();

        // Must stay paired with the unregister calls in onPause, because unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        registerReceiver(connectivityChangedReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

        LocalBroadcastManager.getInstance(this).
                registerReceiver(logoutReceiver, new IntentFilter("ACTION_LOGOUT"));

        // The flag is cleared before NotificationActivity starts, so a single notification opens
        // that screen only once.
        if (pref.getFromNotificationOpened()) {
            Intent openNot = new Intent(this, NotificationActivity.class);
            openNot.putExtra("current_user", currentUser);
            pref.setFromNotificationOpened(false);
            startActivity(openNot);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(connectivityChangedReceiver);
        LocalBroadcastManager.getInstance(this).
                unregisterReceiver(logoutReceiver);

    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Retrieve the SearchView and plug it into SearchManager
        searchMenuItem = menu.findItem(R.id.action_search);
        // Binds the action-bar SearchView to SearchableActivity's searchable configuration, so
        // submitted queries are delivered to that activity.
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(new ComponentName(this, SearchableActivity.class)));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_search) {
            // Consumed here because the SearchView in the action bar does the searching itself.
            return true;

        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem menuItem) {
        // set item as selected to persist highlight
        menuItem.setChecked(true);
        return true;
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Necessary to restore the BottomBar's state, otherwise we would
        // lose the current tab on orientation change.
        mBottomBar.onSaveInstanceState(outState);
    }

    @Override
    public void onMenuTabSelected(@IdRes int menuItemId) {
        // Maps each bottom-bar id to a pager index (home 0, sponsors 1, me 2) and sets the same
        // title on both the toolbar and the collapsing layout.
        switch (menuItemId) {
            case R.id.bottom_bar_home:
                mPager.setCurrentItem(0);
                toolbar.setTitle(getResources().getString(R.string.home));
                mCollapsingToolbarLayout.setTitle(getResources().getString(R.string.home));
                break;
            case R.id.bottom_bar_sponsors:
                toolbar.setTitle(getResources().getString(R.string.sponsors));
                mCollapsingToolbarLayout.setTitle(getResources().getString(R.string.sponsors));

                mPager.setCurrentItem(1);
                L.d("IN bottom_bar_trending");

                break;
            case R.id.bottom_bar_me:
                // The "me" tab shows the user's first and last name when a user with a first name
                // is loaded, and the generic "me" string otherwise.
                if (currentUser != null) {
                    if (currentUser.getFirst_name() != null) {
                        toolbar.setTitle(String.format("%s %s", currentUser.getFirst_name(), currentUser.getLast_name()));
                        mCollapsingToolbarLayout.setTitle(String.format("%s %s", currentUser.getFirst_name(), currentUser.getLast_name()));
                    } else {
                        toolbar.setTitle(getResources().getString(R.string.me));
                        mCollapsingToolbarLayout.setTitle(getResources().getString(R.string.me));
                    }
                } else {
                    toolbar.setTitle(getResources().getString(R.string.me));
                    mCollapsingToolbarLayout.setTitle(getResources().getString(R.string.me));
                }
                mPager.setCurrentItem(2);

                break;
        }
    }


    @Override
    public void onMenuTabReSelected(@IdRes int menuItemId) {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Posts {"player_id": id} to UserService.URL_UPDATE_PLAYER_ID on the shared queue. A
     * successful response is ignored, and failures are only logged.
     */
    private void sendPlayerId(String id) {
        JSONObject send = new JSONObject();
        try {
            send.put("player_id", id);
            CustomJSONObject request = new CustomJSONObject(Request.Method.POST, UserService.URL_UPDATE_PLAYER_ID, send
                    , new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    L.d(VolleyErrorHelper.getMessage(error, MainActivity.this));
                }
            });
            requestQueue.add(request);

        } catch (JSONException e) {
            e.printStackTrace();
            L.ts(VolleyErrorHelper.getMessage(getResources().getString(R.string.generic_error), this));
        }
    }

    @Override
    public void onDialogLogout(Dialog dlg) {
        // Wipes stored preferences, including the auth token, and then the local database before
        // leaving.
        pref.clearAll();
        //clear database
        DBHelper.destroy();

        Intent intent = new Intent(MainActivity.this, LoginActivity.class);
        // NEW_TASK with CLEAR_TASK removes every activity in the task, so Back from LoginActivity
        // cannot return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("HIDE_BACK_IMAGE", true);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDialogLoginCancel(Dialog dlg) {

    }
}
