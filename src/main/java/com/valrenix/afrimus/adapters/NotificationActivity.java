/*
 * Shows the user's notifications in a paged list: cached rows from DBHelper are drawn first, then
 * the first page is fetched over Volley, and later pages load as the list is scrolled to its end.
 * The NEXT field carries each response's next-page link to the scroll listener. The hasOldData
 * flag decides whether a response replaces the cached rows or is appended after the loading
 * footer. Pull-to-refresh replaces everything with a fresh first page, each successful load writes
 * the rows back to the cache, and showing the screen clears the push notifications and the unread
 * counter.
 */
package com.valrenix.afrimus.adapters;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.onesignal.OneSignal;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.EndlessRecyclerViewLinearScrollListener;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PrefManager;
import com.valrenix.afrimus.activities.UserProfileActivity;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.ListNotification;
import com.valrenix.afrimus.models.Notification;
import com.valrenix.afrimus.models.User;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.NotificationService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A notification activity
 */
public class NotificationActivity extends AppCompatActivity{

    RecyclerView recyclerView;
    Toolbar toolbar;
    VolleySingleton volleySingleton;
    RequestQueue requestQueue;
    NotificationAdapter adapter;
    User currentUser;
    SwipeRefreshLayout notification_swipe_refresh;
    /**
     * Next-page link from the latest response; both request paths overwrite it, and the
     * no-argument sendRequest reads it.
     */
    String NEXT;
    private PrefManager pref;
    EndlessRecyclerViewLinearScrollListener endlessRecyclerViewScrollListener;

    /**
     * True only while the shown rows came from the cache and no fresh page has arrived yet. While
     * it is true, sendRequest adds no footer and its response replaces rows instead of appending
     * to them.
     */
    private boolean hasOldData;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new PrefManager(this);
        setContentView(R.layout.notification_layout);

        toolbar=(Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(getResources().getString(R.string.notification));
        if(getSupportActionBar() !=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.notification));
        }

        recyclerView  = (RecyclerView)findViewById(R.id.recycler_view);
        notification_swipe_refresh =(SwipeRefreshLayout)findViewById(R.id.notification_swipe_refresh);
        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();
        currentUser = DBHelper.getUser();

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new NotificationAdapter(this);
        // Rows report clicks from their container, avatar and action button. Only a container
        // click on a notification with no poll but with an acting user opens that user's profile,
        // passing the id under "user_id".
        adapter.setOnToggleClickListener(new OnToggleClickListener() {
            @Override
            public void onToggleClick(View view, int pos) {

                Notification notification = adapter.getData().get(pos);
                if(view.getId() ==R.id.notification_container){
                    if(notification !=null) {

                        if (notification.getPoll() == null && notification.getAction_user() != null){
                            Intent i = new Intent(NotificationActivity.this, UserProfileActivity.class);
                            i.putExtra("user_id", notification.getAction_user().getId());
                            startActivity(i);
                        }
                    }
                }

            }

            @Override
            public void onToggleClick(View view, int pos, int pollPosition) {

            }
        });

        // A pull reloads from the first page through refresh, which replaces all rows; offline,
        // only a toast is shown.
        notification_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonFuncs.isOnline(NotificationActivity.this)) {
                    refresh("notifications/", false);
                } else {
                    L.tl(getResources().getString(R.string.no_internet));
                }
            }
        });


        recyclerView.setAdapter(adapter);
        // The page number is only logged; the next page comes from NEXT, so nothing loads once a
        // response has no next link.
        endlessRecyclerViewScrollListener = new EndlessRecyclerViewLinearScrollListener(mLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                sendRequest();
                L.d("Load More", "Page " + page);
            }
        };

        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);

        // Cached JSON is shown before any request. If it can't be parsed, the exception is dropped
        // and hasOldData stays false, so the first request shows a footer as on a first launch.
        String gotOldData = DBHelper.getListNotifications();
        if (gotOldData != null) {
            L.d("NOTIFICATION", "has old data " + gotOldData);
            try {
                JSONObject jsonObject = new JSONObject(gotOldData);
                ListNotification cachedList = NotificationService.getList(jsonObject);
                adapter.setDataOffLine(cachedList.getResults());
                hasOldData = true;
            } catch (JSONException e) {
            }
        }

        // fetch fresh notifications when online
        if (CommonFuncs.isOnline(this)) {
            // Offline, the screen keeps just the cached rows, and no footer is added because no
            // request is sent.
            sendRequest("notifications/", false);
        } else {
            L.tl(getResources().getString(R.string.no_internet));
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes to the front, the opened-from-notification flag is reset,
        // OneSignal's shown notifications are removed and the stored counter is cleared.
        pref.setFromNotificationOpened(false);
        OneSignal.clearOneSignalNotifications();
        DBHelper.clearNotifcationCounter();


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes the screen; any other item goes to the default handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);

    }

    /**
     * Send a request to volley to get the list of notifications
     */
    private void sendRequest(String url, boolean isLoadmore) {
        // The null footer row is added only when no cached rows are shown. The response's
        // single-argument setData then removes the last row, taking it for this footer.
        if (!hasOldData) {
            adapter.addFooter();
        }


        // Request a json response from url given
        CustomJSONObject jsonRequest = new CustomJSONObject(Request.Method.GET, url, isLoadmore, null,
                new Response.Listener<JSONObject>() {


                    @Override
                    public void onResponse(JSONObject response) {

                        ListNotification list = NotificationService.getList(response);
                        L.d("NOTIFICATION", response.toString());
                        // Stored before the rows are merged, so the next scroll-triggered load
                        // uses this page's link.
                        NEXT = list.getNext();
                        endlessRecyclerViewScrollListener.setLoaded();
                        // Cached rows are replaced only by a non-empty page. With 10 cached rows,
                        // a 20-row page shows those 20, while an empty page leaves the 10 cached
                        // rows. Either way hasOldData turns false, so later pages append.
                        if (hasOldData) {
                            adapter.setData(list.getResults(), true);
                            // data has been reloaded
                            hasOldData = false;
                            if (adapter.getData().size() >0) {
                                String listData = new Gson().toJson(list, ListNotification.class);
                                DBHelper.saveListNotifications(listData);

                            }
                        } else {
                            // Drops the footer and appends this page: 20 rows plus a footer and a
                            // 20-row page give 40 rows.
                            adapter.setData(list.getResults());
                            if (adapter.getData().size() >0) {

                                ListNotification listNotification = new ListNotification();
                                listNotification.setResults(adapter.getData());
                                String listData = new Gson().toJson(list, ListNotification.class);
                                DBHelper.saveListNotifications(listData);
                            }
                        }

                        // The adapter's whole list becomes the results before the save below, so
                        // the cache holds every row loaded so far and overwrites the saves made in
                        // the branches above.
                        list.setResults(adapter.getData());
                        // With no rows at all, a placeholder with id -1 is added, which the
                        // adapter draws as the empty view.
                        if (list.getResults().isEmpty() && adapter.getData().isEmpty()) {
                            adapter.addNEmpty();
                        }
                            String listData = new Gson().toJson(list, ListNotification.class);
                        DBHelper.saveListNotifications(listData);



                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        L.tl(VolleyErrorHelper.getMessage(error, NotificationActivity.this));
                        // The footer, added when no cached rows were shown, goes; the next scroll
                        // tries the page again.
                        if (!hasOldData) {
                            // An empty list makes setData remove only the last row, the footer,
                            // and append nothing.
                            adapter.setData(new ArrayList<Notification>());
                        }
                        endlessRecyclerViewScrollListener.setFailed();


                    }
                });

        requestQueue.add(jsonRequest);


    }

    /**
     * Send a request to volley to refresh the list of notifications
     *
     * @param url the url to load
     */
    private  void refresh(String url, boolean isLoadMore) {


        // Request a json response from the provided URL
        CustomJSONObject jsonRequest = new CustomJSONObject(Request.Method.GET, url, isLoadMore, null,
                new Response.Listener<JSONObject>() {


                    @Override
                    public void onResponse(JSONObject response) {

                        ListNotification list = NotificationService.getList(response);
                        NEXT = list.getNext();
                        endlessRecyclerViewScrollListener.setLoaded();
                        // Unlike sendRequest, every row is replaced even by an empty page. Only
                        // this page's raw response is cached, so rows loaded by scrolling drop out
                        // of the cache.
                        adapter.refresh(list.getResults());
                        hasOldData = false;

                        if (list.getResults().isEmpty() && adapter.getData().isEmpty()) {
                            adapter.addNEmpty();
                        }


                        DBHelper.saveListNotifications(response.toString());

                        // The pull spinner is stopped here and in the error handler.
                        notification_swipe_refresh.setRefreshing(false);


                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // On failure the rows, NEXT and the cache stay as they were.
                        L.tl(VolleyErrorHelper.getMessage(error, NotificationActivity.this));

                        notification_swipe_refresh.setRefreshing(false);

                    }
                });

        requestQueue.add(jsonRequest);


    }


    /**
     * Load the next page of notifications, if there is one
     */
    private void sendRequest() {
        // Both a missing link and the text "null" mean the last page was reached, so further
        // scrolling sends nothing.
        if (NEXT == null || NEXT.equals("null")){
            return;
        }else {

            sendRequest(NEXT, true);
        }
    }
}
