/*
 * Shows a paged list of sponsors that can be opened in a link viewer, filled first from a locally
 * cached copy and then from the network. initializeRecycler loads the cache under the key
 * "list_sponsors", sets hasOldData when cached rows were shown, and requests the first page; each
 * response stores the next-page link in NEXT, which the endless scroll listener follows through
 * the no-argument sendRequest. hasOldData decides whether the first fresh page replaces the cached
 * rows and whether a loading footer is shown. Pull-to-refresh reloads the first page through
 * refresh, which replaces all rows, clears hasOldData and rewrites the cache.
 */
package com.valrenix.afrimus.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.EndlessRecyclerViewLinearScrollListener;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.activities.ViewLinkActivity;
import com.valrenix.afrimus.adapters.SponsorsAdapter;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.ListSponsor;
import com.valrenix.afrimus.models.Sponsor;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.PollService;

import org.json.JSONObject;

import java.util.ArrayList;

public class SponsorsFragments extends Fragment {

    /**
     * Set in onAttach and used by the click, online and error handlers, so requests must only
     * start after the fragment is attached.
     */
    Context context;
    RecyclerView recyclerView;
    SwipeRefreshLayout trending_all_swipe_refresh;
    EndlessRecyclerViewLinearScrollListener endlessRecyclerViewScrollListener;
    SponsorsAdapter adapter;
    boolean hasOldData;
    /**
     * Next-page link from the last response; null or the text "null" means there is no further
     * page.
     */
    String NEXT;
    VolleySingleton volleySingleton;
    RequestQueue requestQueue;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The adapter and request queue are made in onCreate, so one adapter instance is kept
        // across view recreations and reattached in onViewCreated.
        volleySingleton = VolleySingleton.getInstance();
        requestQueue = volleySingleton.getRequestQueue();

        this.adapter = new SponsorsAdapter(getActivity());
        adapter.setOnToggleClickListener(new OnToggleClickListener() {
            @Override
            public void onToggleClick(View view, int pos) {
                // A position without a sponsor is ignored, so taps on rows that hold no sponsor do
                // nothing.
                Sponsor sponsor = adapter.getData(pos);
                if (sponsor == null) return;

                switch (view.getId()) {

                    case R.id.item_image: {
                        // Only taps on the item image react: they open ViewLinkActivity with the
                        // sponsor's link under the "URL" extra.
                        Intent intent = new Intent(context, ViewLinkActivity.class);
                        intent.putExtra("URL", sponsor.getUrl());
                        startActivity(intent);
                        break;
                    }
                }
            }

            @Override
            public void onToggleClick(View view, int pos, int pollPosition) {

            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.timeline_all_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.trending_all_recycler_view);

        trending_all_swipe_refresh = (SwipeRefreshLayout) view.findViewById(R.id.trending_all_swipe_refresh);
        trending_all_swipe_refresh.setColorSchemeResources(R.color.colorBlueRadio, R.color.colorPrimary, R.color.colorPrimaryDark);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setAdapter(adapter);
        // Each time the list nears its end the listener asks for the page named by NEXT; setLoaded
        // or setFailed in the response handlers lets it ask again.
        endlessRecyclerViewScrollListener = new EndlessRecyclerViewLinearScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                sendRequest();
                L.d("Load More", "Page " + page);
            }
        };
        recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);

        // Runs after the views and scroll listener exist, because it touches the swipe layout and
        // the request callbacks use the scroll listener.
        initializeRecycler();

    }

    public void initializeRecycler() {
        // Offline, the spinner is stopped at once, since no response will arrive to stop it.
        trending_all_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonFuncs.isOnline(context)) {
                    refresh(PollService.SPONSORS, false);
                } else {
                    L.tl(context.getResources().getString(R.string.no_internet));
                    trending_all_swipe_refresh.setRefreshing(false);
                }
            }
        });

        //Get local first and set;
        String offDat = DBHelper.getListItems("list_sponsors");
        // Cached rows are shown only when the stored text parses into a list with results; in that
        // case no footer is added and the first fresh page replaces these rows.
        if (offDat != null) {
            ListSponsor listSponsor = ListSponsor.getList(offDat);
            if (listSponsor != null && listSponsor.getResults() != null) {
                adapter.setDataOffLine(listSponsor.getResults());
                hasOldData = true;
            }
        }

        //Send request for new data
        if (CommonFuncs.isOnline(context)) {
            sendRequest(PollService.SPONSORS, false);
        } else {
            L.tl(context.getResources().getString(R.string.no_internet));
        }
    }

    /**
     * Sponsors request
     */
    public void sendRequest(String REQUEST_URL, boolean NEXT_PAGE) {

        // With cached rows already shown, no loading footer is added.
        if (!hasOldData) adapter.addFooter();

        CustomJSONObject request = new CustomJSONObject(CustomJSONObject.Method.GET, REQUEST_URL,
                NEXT_PAGE, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                ListSponsor listSponsor = ListSponsor.getList(response);
                L.d("ITEM_COUNT", listSponsor.getCount() + "");

                // Read before the adapter is updated so that the next scroll follows this
                // response's link.
                NEXT = listSponsor.getNext();

                endlessRecyclerViewScrollListener.setLoaded();

                // Example: 10 cached rows are shown, so hasOldData is true; the first response
                // goes through setData(..., true), the flag is cleared and that page alone is
                // cached, and every later page takes the else branch.
                if (hasOldData) {
                    adapter.setData(listSponsor.getResults(), true);
                    hasOldData = false;

                    //Save New Data
                    if (listSponsor.getResults() != null && listSponsor.getResults().size() > 0) {
                        DBHelper.saveListItems("list_sponsors",new Gson().toJson(listSponsor, ListSponsor.class));
                    }

                } else {
                    adapter.setData(listSponsor.getResults());

                    //Save New Data
                    if (listSponsor.getResults() != null && listSponsor.getResults().size() > 0) {
                        // The saved copy holds the adapter's whole current list, not just this
                        // page, and the cache is left unchanged when a page comes back empty.
                        ListSponsor save = new ListSponsor();
                        save.setResults(adapter.getData());
                        DBHelper.saveListItems("list_sponsors", new Gson().toJson(save, ListSponsor.class));
                    }
                }

                // The empty placeholder is added only when the adapter holds no rows after this
                // response.
                listSponsor.setResults(adapter.getData());
                if (listSponsor.getResults() != null && listSponsor.getResults().isEmpty() && adapter.getData().isEmpty())
                    adapter.addEmpty();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                L.tl(VolleyErrorHelper.getMessage(error, context));
                // The footer, added when no cached rows were shown, goes; the next scroll tries again.
                if (!hasOldData) adapter.setData(new ArrayList<Sponsor>());
                endlessRecyclerViewScrollListener.setFailed();
            }
        });

        requestQueue.add(request);
    }


    /**
     * Pull-to-refresh loader: it never adds a footer, and it stops the spinner on both success and
     * error.
     */
    public void refresh(String REQUEST_URL, boolean NEXT_PAGE) {

        CustomJSONObject request = new CustomJSONObject(CustomJSONObject.Method.GET, REQUEST_URL,
                NEXT_PAGE, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                ListSponsor listSponsor = ListSponsor.getList(response);

                NEXT = listSponsor.getNext();
                endlessRecyclerViewScrollListener.setLoaded();

                adapter.refresh(listSponsor.getResults());
                // Cleared so that later pages take the non-replacing branch of sendRequest.
                hasOldData = false;

                //Cache data
                DBHelper.saveListItems("list_sponsors", response.toString());

                trending_all_swipe_refresh.setRefreshing(false);
                if (listSponsor.getResults() != null && listSponsor.getResults().isEmpty() && adapter.getData().isEmpty()) adapter.addEmpty();
            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                L.tl(VolleyErrorHelper.getMessage(error, context));
                // On failure the rows already shown stay as they are.
                trending_all_swipe_refresh.setRefreshing(false);
            }
        });

        requestQueue.add(request);

    }


    public void sendRequest() {

        // Returns without a request at the last page, so the scroll listener stays waiting for
        // setLoaded.
        if (NEXT == null || NEXT.equals("null")) return;
        sendRequest(NEXT, true);

    }

    public static SponsorsFragments newInstance() {

        return new SponsorsFragments();
    }


    /**
     * The bundle becomes the fragment's arguments.
     */
    public static SponsorsFragments newInstance(Bundle savedInstanceState) {

        SponsorsFragments sponsorsFragments = new SponsorsFragments();
        sponsorsFragments.setArguments(savedInstanceState);
        return sponsorsFragments;
    }

}
