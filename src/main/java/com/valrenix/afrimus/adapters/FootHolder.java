/*
 * Holds the loading row drawn at the end of a paged list, and recolors that row's spinner through
 * a LightingColorFilter.
 */
package com.valrenix.afrimus.adapters;

import android.graphics.LightingColorFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import com.valrenix.afrimus.R;

/**
 * A recycler view footer holder
 */
public class FootHolder extends RecyclerView.ViewHolder {
    public FootHolder(View v) {
        super(v);
        ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.loading);
        // Skipped when the inflated layout has no view with the id loading.
        if (progressBar != null) {
            progressBar.getIndeterminateDrawable().setColorFilter(new LightingColorFilter(0xFF000000, 0x50000000));
        }
    }
}
