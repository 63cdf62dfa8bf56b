package com.valrenix.afrimus.Utilities;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/** Calls onLoadMore once when the list, scrolled or laid out, nears its end, then waits for setLoaded(). */
public abstract class EndlessRecyclerViewLinearScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 2;
    private LinearLayoutManager layoutManager;
    private boolean loading = false;
    private int currentPage = 0;

    public EndlessRecyclerViewLinearScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        if (!loading && lastVisibleItem + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    public void setLoaded() {
        loading = false;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
