package com.valrenix.afrimus.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A recycler view view holder
 * @use displaying when the recycler view is empty
 */
public class EmptyListHolder  extends RecyclerView.ViewHolder{


    /**
     * Holds a static placeholder layout; nothing is bound to it.
     */
    public EmptyListHolder(View itemView) {
        super(itemView);
    }


}
