/*
 * Keeps the item view, a Context, the shared Volley ImageLoader and an OnToggleClickListener for a
 * RecyclerView row, but looks up no child views and registers no click handling.
 */
package com.valrenix.afrimus.holders;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.valrenix.afrimus.Utilities.ViewType;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;

public class BaseHolder extends RecyclerView.ViewHolder implements ViewType {

    private Context context;

    private ImageLoader imageLoader;
    private OnToggleClickListener listener;

    public BaseHolder(View itemView, Context context, ImageLoader imageLoader, OnToggleClickListener listener) {
        super(itemView);
        this.imageLoader = imageLoader;
        this.context = context;
        this.listener = listener;
    }

}
