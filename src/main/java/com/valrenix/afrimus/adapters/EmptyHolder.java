package com.valrenix.afrimus.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valrenix.afrimus.R;
import com.valrenix.afrimus.custom_views.CustomText;

/**
 * A recycler view view holder
 * @use displaying when the recycler view is empty
 */
public class EmptyHolder  extends RecyclerView.ViewHolder{

    CustomText text_empty;
    /**
     * The inflated layout must contain a CustomText with id text_empty, or the cast fails here or
     * bind fails later.
     */
    public EmptyHolder(View itemView) {
        super(itemView);

        text_empty =(CustomText)itemView.findViewById(R.id.text_empty);

    }

    /**
     * Bind data to view
     *
     */
    public void bind(String t){
        text_empty.setText(t);

    }

}
