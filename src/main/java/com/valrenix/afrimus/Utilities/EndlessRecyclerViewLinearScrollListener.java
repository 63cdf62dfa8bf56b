package com.valrenix.afrimus.Utilities;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/** Calls onLoadMore once when the list, scrolled or laid out, nears its end, then waits for setLoaded() or setFailed(). */
public abstract class EndlessRecyclerViewLinearScrollListener extends RecyclerView.OnScrollListener {
    private static final int VISIBLE_THRESHOLD = 2;
    private LinearLayoutManager layoutManager;
    private boolean loading = false;
    private boolean failed = false;
    private int currentPage = 0;

    public EndlessRecyclerViewLinearScrollListener(LinearLayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        // After a failed load only the user's scroll, not a layout pass, tries again.
        if (failed && dy == 0) {
            return;
        }
        int totalItemCount = layoutManager.getItemCount();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
        if (!loading && lastVisibleItem + VISIBLE_THRESHOLD >= totalItemCount) {
            loading = true;
            failed = false;
            currentPage++;
            onLoadMore(currentPage, totalItemCount);
        }
    }

    public void setLoaded() {
        loading = false;
        failed = false;
    }

    /** The load failed: the next scroll loads again. */
    public void setFailed() {
        loading = false;
        failed = true;
    }

    public abstract void onLoadMore(int page, int totalItemsCount);
}
