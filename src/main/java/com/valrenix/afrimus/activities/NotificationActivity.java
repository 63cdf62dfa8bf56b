/*
 * Shows the user's notification list, first from a cached JSON copy and then from the server, with
 * paging on scroll and pull-to-refresh. onCreate parses the cached copy from DBHelper through
 * NotificationService.getList and shows it offline, then fetches the first page. Each response
 * stores the next-page link in NEXT and writes the rows back to the cache. Scrolling to the end
 * follows NEXT through sendRequest(), and a swipe calls refresh(), which replaces the list. The
 * hasOldData flag is shared by all of these: it records that the rows on screen came from the
 * cache and not yet from the network.
 */
package com.valrenix.afrimus.activities;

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
import com.valrenix.afrimus.adapters.NotificationAdapter;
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

public class NotificationActivity extends AppCompatActivity{
    User currentUser;
    RecyclerView recyclerView;
    SwipeRefreshLayout notification_swipe_refresh;
    NotificationAdapter adapter;
    Toolbar toolbar;
    VolleySingleton volleySingleton;
    RequestQueue requestQueue;
    /**
     * Next-page link taken from the last response; null or the literal text "null" means there are
     * no more pages.
     */
    String NEXT;
    EndlessRecyclerViewLinearScrollListener endlessRecyclerViewScrollListener;
    /**
     * True while the adapter holds rows parsed from the cache; the first successful sendRequest
     * response replaces them and clears it.
     */
    private boolean hasOldData;
    private PrefManager pref;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new PrefManager(this);
        setContentView(R.layout.notification_layout);
        toolbar = (Toolbar)findViewById(R.id.app_bar);
        setSupportActionBar(toolbar);
        this.toolbar.setTitle(getResources().getString(R.string.notification));
        if(getSupportActionBar()!=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle(getResources().getString(R.string.notification));
        }
        recyclerView = (RecyclerView)findViewById(R.id.recycler_view);
        notification_swipe_refresh = (SwipeRefreshLayout)findViewById(R.id.notification_swipe_refresh);
        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();
        currentUser = DBHelper.getUser();
        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new NotificationAdapter(this);
        // A tap on a row's notification_container opens the profile of the notification's action
        // user, and rows without one are ignored; the three-argument poll variant does nothing
        // here.
        adapter.setOnToggleClickListener(new OnToggleClickListener() {
            @Override
            public void onToggleClick(View v, int position) {
                Notification n = adapter.getData().get(position);
                if (v.getId() == R.id.notification_container && n != null && n.getAction_user() != null) {
                    Intent intent = new Intent(NotificationActivity.this, UserProfileActivity.class);
                    intent.putExtra("user_id", n.getAction_user().getId());
                    startActivity(intent);
                }
            }

            @Override
            public void onToggleClick(View v, int position, int pollPosition) {

            }
        });
        notification_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh needs a connection; when offline only a toast is shown and no request
                // is made.
                if(CommonFuncs.isOnline(NotificationActivity.this)){
                    String url = "notifications/";
                    refresh(url,false);
                }else {
                    L.tl(getResources().getString(R.string.no_internet));
                }
            }
        });
        recyclerView.setAdapter(adapter);
        // The page number the listener passes is only logged; which page comes next is decided by
        // NEXT.
        endlessRecyclerViewScrollListener = new EndlessRecyclerViewLinearScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                sendRequest();
                L.d("Load More", "Page "+page);
            }
        };
        this.recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);
        // Cached JSON, or null when nothing is stored; a parse error leaves hasOldData false, so
        // the first response is handled as if no cached rows were shown.
        String temp = DBHelper.getListNotifications();
        if(temp != null){
            L.d("NOTIFICATION","has old data "+temp);
            try {
                JSONObject jsonObject = new JSONObject(temp);
                ListNotification listNotification = NotificationService.getList(jsonObject);
                adapter.setDataOffLine(listNotification.getResults());
                hasOldData = true;
            } catch (JSONException e) {

            }
        }
        // The first page uses the relative path with isNext false; later pages pass the server's
        // NEXT link with isNext true.
        if(CommonFuncs.isOnline(this)){
            String url = "notifications/";
            sendRequest(url,false);
        }else {
            L.tl(getResources().getString(R.string.no_internet));
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void sendRequest(String url,boolean isNext){
        // The loading footer is added only when no cached rows are on screen.
        if(!hasOldData)
            adapter.addFooter();
        CustomJSONObject jsonObjectRequest = new CustomJSONObject(Request.Method.GET,url,isNext,null,new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ListNotification list = NotificationService.getList(response);
                L.d("NOTIFICATION",response.toString());
                NEXT = list.getNext();
                endlessRecyclerViewScrollListener.setLoaded();
                // With cached rows on screen, the two-argument setData is used and the flag is
                // cleared, so every later page goes through the else branch.
                if(hasOldData) {
                    adapter.setData(list.getResults(), true);
                    hasOldData = false;
                    if (adapter.getData().size() > 0) {
                        DBHelper.saveListNotifications(new Gson().toJson(list, ListNotification.class));
                    }
                }
                else{
                    adapter.setData(list.getResults());
                    if(adapter.getData().size() > 0){
                        ListNotification list1 = new ListNotification();
                        list1.setResults(adapter.getData());
                        DBHelper.saveListNotifications(new Gson().toJson(list, ListNotification.class));}
                }

                // The page's results are replaced by the adapter's full data, so the cache written
                // below holds every row shown so far together with this page's next link.
                list.setResults(adapter.getData());
                // The empty placeholder is added only when both this page and the adapter have no
                // rows.
                if(list.getResults().isEmpty()&&adapter.getData().isEmpty()){
                    adapter.addNEmpty();
                }
                DBHelper.saveListNotifications(new Gson().toJson(list, ListNotification.class));

            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                L.tl(VolleyErrorHelper.getMessage(error,NotificationActivity.this));
                // The footer, added when no cached rows were shown, goes; the next scroll tries again.
                if(!hasOldData)
                    adapter.setData(new ArrayList<Notification>());
                // Marks the scroll listener as failed after an error, so a later scroll can
                // request the page again.
                endlessRecyclerViewScrollListener.setFailed();
            }
        });
        requestQueue.add(jsonObjectRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs each time the screen comes to the foreground: it resets the
        // opened-from-notification flag, clears the OneSignal notifications and resets the stored
        // unread counter.
        pref.setFromNotificationOpened(false);
        OneSignal.clearOneSignalNotifications();
        DBHelper.clearNotifcationCounter();
    }

    /**
     * Unlike sendRequest, adds no footer and hands the rows to adapter.refresh; the raw response
     * text is cached, so the cache then holds only this first page, and the spinner is stopped on
     * success and on error.
     */
    private void refresh(String url,boolean isNext){
        CustomJSONObject customJSONObject = new CustomJSONObject(Request.Method.GET,url,isNext,null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ListNotification list = NotificationService.getList(response);
                NEXT = list.getNext();
                endlessRecyclerViewScrollListener.setLoaded();
                adapter.refresh(list.getResults());
                hasOldData = false;
                if(list.getResults().isEmpty()&&adapter.getData().isEmpty()){
                    adapter.addNEmpty();
                }
                DBHelper.saveListNotifications(response.toString());
                notification_swipe_refresh.setRefreshing(false);
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                L.tl(VolleyErrorHelper.getMessage(error, NotificationActivity.this));
                notification_swipe_refresh.setRefreshing(false);
            }
        });
        requestQueue.add(customJSONObject);
    }

    private void sendRequest(){
        // The server's link may arrive as the text "null", so both null and that text stop paging.
        if (NEXT!=null && !NEXT.equals("null")) {
            sendRequest(NEXT,true);

        }

    }
}
