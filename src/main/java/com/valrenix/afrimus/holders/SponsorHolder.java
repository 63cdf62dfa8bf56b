/*
 * Shows a sponsor's image and name in a list row and reports image taps with the row position.
 * bind loads the image through the shared Volley loader, falling back to the no_image placeholder,
 * and reattaches the click listener each time it binds.
 */
package com.valrenix.afrimus.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Sponsor;

public class SponsorHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private final NetworkImageView imageView;

    private final CustomText name;

    private ImageLoader imageLoader;

    private OnToggleClickListener listener;

    public SponsorHolder(View v, OnToggleClickListener listener, ImageLoader mImageLoader) {
        super(v);
        this.listener = listener;
        this.imageLoader = mImageLoader;

        this.imageView = (NetworkImageView) v.findViewById(R.id.item_image);
        this.name = (CustomText) v.findViewById(R.id.item_name);
    }


    public void bind(Sponsor sponsor) {

        // A null or whitespace-only URL goes to the empty-URL branch, which cancels any earlier
        // request and shows the placeholder in a recycled row.
        if ((sponsor.getImage() != null) && !sponsor.getImage().trim().isEmpty()) {
            this.imageView.setDefaultImageResId(R.drawable.no_image);
            this.imageView.setErrorImageResId(R.drawable.no_image);
            this.imageView.setImageUrl(sponsor.getImage(), imageLoader);
        } else {
            this.imageView.setDefaultImageResId(R.drawable.no_image);
            this.imageView.setErrorImageResId(R.drawable.no_image);
            this.imageView.setImageUrl("", imageLoader);
        }

        if (sponsor.getName() != null) {
            this.name.setText(sponsor.getName());
        } else {
            this.name.setText("");
        }

        // Only the image reports taps; the name is not clickable.
        this.imageView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

        // The position is RecyclerView.NO_POSITION if the row was removed before the tap is
        // handled.
        if (listener != null)
            listener.onToggleClick(v, this.getAdapterPosition());
    }
}
