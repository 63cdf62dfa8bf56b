/*
 * Builds its layout in code, with a toolbar above a frame container, and shows the search term as
 * the title. On a first launch it adds a search results fragment with the query in its arguments.
 * Later queries that reach the same instance through onNewIntent are broadcast locally under
 * PollService.INTENT_SEARCH, where the existing fragment picks them up. The container id survives
 * recreation through onSaveInstanceState.
 */
package com.valrenix.afrimus.activities;

import android.app.SearchManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.valrenix.afrimus.R;
import com.valrenix.afrimus.fragments.TimelineAllFragmentSearch;
import com.valrenix.afrimus.services.PollService;

/**
 * Shows the polls matching a search query (ACTION_SEARCH with SearchManager.QUERY).
 */
public class SearchableActivity extends AppCompatActivity {
    private static final String CONTAINER_ID = "CONTAINER_ID";
    /**
     * generateViewId gives an id that doesn't clash with ids generated from resources.
     */
    private int containerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The restored fragment goes back into a container with the same id.
        containerId = savedInstanceState != null ? savedInstanceState.getInt(CONTAINER_ID) : ViewCompat.generateViewId();

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        toolbar.setTitleTextColor(Color.WHITE);
        root.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout container = new FrameLayout(this);
        container.setId(containerId);
        root.addView(container, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        // The toolbar must already be in the content view, and setSupportActionBar must run before
        // getSupportActionBar is used. The theme must not provide its own action bar, or AppCompat
        // throws here.
        setSupportActionBar(toolbar);

        // Launching without a query leaves the bar untitled and gives the fragment a null
        // SEARCH_VALUE.
        String query = getIntent().getStringExtra(SearchManager.QUERY);
        getSupportActionBar().setTitle(query);

        // Only runs on a fresh start. After recreation the fragment manager has already restored
        // the fragment, and adding another would stack two result lists.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("SEARCH_VALUE", query);
            TimelineAllFragmentSearch fragment = new TimelineAllFragmentSearch();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().add(containerId, fragment).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls in this instance return the newest query instead
        // of the one that launched it.
        setIntent(intent);
        final String query = intent.getStringExtra(SearchManager.QUERY);
        getSupportActionBar().setTitle(query);
        // Posted so that it is sent once the activity, and the fragment's receiver, are resumed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                // Sent through LocalBroadcastManager, so only receivers registered with it in this
                // app process get the query.
                Intent search = new Intent(PollService.INTENT_SEARCH);
                search.putExtra("SEARCH_VALUE", query);
                LocalBroadcastManager.getInstance(SearchableActivity.this).sendBroadcast(search);
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CONTAINER_ID, containerId);
    }
}
