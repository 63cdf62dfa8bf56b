/*
 * Turns the poll timeline into a search view: it keeps the parent fragment's list, adapter, swipe
 * layout, request queue and audio state, and loads pages by POSTing the search text to
 * PollService.URL_SEARCH_POLL. The first query comes from the "SEARCH_VALUE" argument, and later
 * ones from "INTENT_SEARCH" local broadcasts received while the fragment is resumed, each sent
 * through refresh so that its results replace the old ones. Each successful response pauses any
 * playing audio and clears the playing flag of the current choice, because the rows it belonged to
 * may be gone.
 */
package com.valrenix.afrimus.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.models.ListPoll;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.services.PollService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

public class TimelineAllFragmentSearch extends TimelineAllFragment {

    /**
     * Shared by every request: page loads and refreshes both build their body from its current
     * value.
     */
    public String search_text;

    @Override
    public void initializeRecycler() {

        // Pull-to-refresh repeats the current search from the first page.
        trending_all_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonFuncs.isOnline(context)) {
                    refresh(PollService.URL_SEARCH_POLL, false);
                } else {
                    L.tl(context.getResources().getString(R.string.no_internet));
                    trending_all_swipe_refresh.setRefreshing(false);
                }
            }
        });

        // No cache is read; without a "SEARCH_VALUE" argument nothing loads until a search
        // broadcast arrives.
        if (getArguments() != null && getArguments().containsKey("SEARCH_VALUE")) {
            this.search_text = getArguments().getString("SEARCH_VALUE");

            if (CommonFuncs.isOnline(context)) {
                sendRequest(PollService.URL_SEARCH_POLL, false);
            } else {
                L.tl(context.getResources().getString(R.string.no_internet));
            }
        }
    }

    /**
     * Search POLLS
     */
    @Override
    public void sendRequest(String REQUEST_URL, boolean NEXT_PAGE) {

        // The body is built anew for each page, so a page requested after a new search carries the
        // new text.
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("search_text", search_text);
            L.d("SEARCH_QUERY", jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Always added, since search results never start from cached rows.
        adapter.addFooter();

        CustomJSONObject request = new CustomJSONObject(CustomJSONObject.Method.POST, REQUEST_URL,
                NEXT_PAGE, jsObj, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                ListPoll listPoll = PollService.getListPoll(response);
                // Stored in the parent's NEXT so that its scroll listener fetches the following
                // page of this search.
                NEXT = listPoll.getNext();
                endlessRecyclerViewScrollListener.setLoaded();

                adapter.setData(listPoll.getResults());

                // mMediaPlayer, currentAudioPoll and stopAudioProgress are inherited; playback
                // stops so that no row keeps showing audio that is playing.
                if (mMediaPlayer != null) {
                    //Pause media player
                    if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();

                    //Stop progress Observables
                    stopAudioProgress();

                    if (currentAudioPoll != null) {
                        // Clears the flag on the choice at the stored playing position, so the
                        // replaced rows don't show it as playing.
                        currentAudioPoll.getPoll_choices().get(currentAudioPoll.getCurrentPlayingAudioPos())
                                .setPlaying(false);
                    }
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                L.tl(VolleyErrorHelper.getMessage(error, context));
                // The footer goes, and the next scroll tries the page again.
                adapter.setData(new ArrayList<Poll>(), false);
                endlessRecyclerViewScrollListener.setFailed();
            }
        });

        requestQueue.add(request);
    }

    @Override
    public void refresh(String REQUEST_URL, boolean NEXT_PAGE) {
        JSONObject jsObj = new JSONObject();
        try {
            jsObj.put("search_text", search_text);
            L.d("SEARCH_QUERY", jsObj.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        CustomJSONObject request = new CustomJSONObject(CustomJSONObject.Method.POST, REQUEST_URL,
                NEXT_PAGE, jsObj, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                ListPoll listPoll = PollService.getListPoll(response);
                NEXT = listPoll.getNext();
                endlessRecyclerViewScrollListener.setLoaded();

                // Replaces the old results with the first page of the new query and stops the
                // spinner.
                adapter.refresh(listPoll.getResults());
                trending_all_swipe_refresh.setRefreshing(false);

                if (mMediaPlayer != null) {
                    if (mMediaPlayer.isPlaying()) mMediaPlayer.pause();
                    stopAudioProgress();
                    if (currentAudioPoll != null) {
                        currentAudioPoll.getPoll_choices().get(currentAudioPoll.getCurrentPlayingAudioPos())
                                .setPlaying(false);
                    }
                }
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                L.tl(VolleyErrorHelper.getMessage(error, context));
                trending_all_swipe_refresh.setRefreshing(false);
            }
        });

        requestQueue.add(request);

    }


    BroadcastReceiver searchReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d("TIME_SEARCH", "BROADCAST_RECEIVED");
            // Assigned before the null check, so a broadcast without the extra leaves search_text
            // null for later page requests without starting a query.
            search_text = intent.getStringExtra("SEARCH_VALUE");
            if (search_text != null) {

                if (CommonFuncs.isOnline(context)) {
                    refresh(PollService.URL_SEARCH_POLL, false);

                } else {
                    L.tl(context.getResources().getString(R.string.no_internet));
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Registered only between onResume and onPause, so searches sent while the fragment is
        // paused are not received.
        LocalBroadcastManager.getInstance(context).registerReceiver(searchReceiver, new IntentFilter("INTENT_SEARCH"));
        L.d("TIME_SEARCH", "BROADCAST_REGISTERED");
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(context).unregisterReceiver(searchReceiver);
    }
}
