/*
 * Shows one ad row of a RecyclerView list, using a Poll as its data. The constructor looks up the
 * logo, image, name and action button views once, and bind fills them from a poll. Images load
 * through the shared Volley ImageLoader passed in. Taps on the action button go to onClick, which
 * hands the tapped view and the row's adapter position to the OnToggleClickListener.
 */
package com.valrenix.afrimus.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.ViewType;
import com.valrenix.afrimus.custom_views.CustomButton;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Poll;

public class AdsHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ViewType {

    private NetworkImageView ads_company_logo;
    private NetworkImageView ads_image;
    private CustomText ads_company_name;
    private CustomButton ads_action;

    private ImageLoader imageLoader;
    private OnToggleClickListener listener;

    public AdsHolder(View itemView, ImageLoader imageLoader, OnToggleClickListener listener) {
        super(itemView);
        this.imageLoader = imageLoader;
        this.listener = listener;
        this.ads_company_logo = (NetworkImageView) itemView.findViewById(R.id.ads_company_logo);
        this.ads_image = (NetworkImageView) itemView.findViewById(R.id.ads_image);
        this.ads_company_name = (CustomText) itemView.findViewById(R.id.ads_company_name);
        this.ads_action = (CustomButton) itemView.findViewById(R.id.ads_action);

        // The listener is attached once here rather than in bind, because the same holder and
        // button are reused for every poll it shows.
        ads_action.setOnClickListener(this);
    }

    public void bind(Poll poll) {
        // A null or blank avatar takes the else branch. There the empty URL makes NetworkImageView
        // drop any earlier request and show the no_profile default, so a recycled row doesn't keep
        // the last logo.
        if ((poll.getAuthor().getAvatar() != null) && !poll.getAuthor().getAvatar().trim().isEmpty()) {
            ads_company_logo.setDefaultImageResId(R.drawable.no_profile);
            ads_company_logo.setErrorImageResId(R.drawable.no_profile);
            ads_company_logo.setImageUrl(poll.getAuthor().getAvatar(), imageLoader);
        } else {
            ads_company_logo.setDefaultImageResId(R.drawable.no_profile);
            ads_company_logo.setErrorImageResId(R.drawable.no_profile);
            ads_company_logo.setImageUrl("", imageLoader);
        }
        if (poll.getAuthor().getUsername() != null) {
            ads_company_name.setText(poll.getAuthor().getUsername());
        } else {
            ads_company_name.setText("");
        }

        // A null action hides the button and clears its text. A non-null action, even an empty
        // one, shows the button.
        if (poll.getAction() != null) {
            ads_action.setText(poll.getAction());
            ads_action.setVisibility(View.VISIBLE);
        } else {
            ads_action.setVisibility(View.GONE);
            ads_action.setText("");
        }

        if ((poll.getImage() != null) && !poll.getImage().trim().isEmpty()) {
            ads_image.setDefaultImageResId(R.drawable.no_image);
            ads_image.setErrorImageResId(R.drawable.no_image);
            ads_image.setImageUrl(poll.getImage(), imageLoader);
        } else {
            ads_image.setDefaultImageResId(R.drawable.no_image);
            ads_image.setErrorImageResId(R.drawable.no_image);
            ads_image.setImageUrl("", imageLoader);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The position may be RecyclerView.NO_POSITION (-1) if the row's data changed and no
            // layout has run yet. It is passed on unchanged.
            listener.onToggleClick(v, getAdapterPosition());
        }
    }

}
