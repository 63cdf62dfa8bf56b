/*
 * Shows one rating poll as a card in a RecyclerView list and sends taps and star ratings back to
 * the code that owns the list. The constructor looks up its child views once. It hooks the input
 * rating bar to the rate callback and points the tap targets at onClick, which passes the tapped
 * view and the row position to a single toggle callback. bind runs each time a row is reused, so
 * it first resets visibility of the shared, voting, overlay and image views before applying the
 * poll's state.
 */
package com.valrenix.afrimus.holders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.behaviours.LinkTouchMovementMethod;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnRateListener;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.models.User;

public class RatingHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


    /**
     * Receives every tap routed through onClick; when null, taps are ignored.
     */
    private OnToggleClickListener listener;

    private Context context;

    private NetworkImageView csc_avatar;

    private CustomText csr_username;

    private CustomText csr_create_date;

    private CustomText csr_end_date;

    private CustomText csc_question;

    private CustomText csc_liked;

    private CustomText csc_comments;

    private NetworkImageView csp_image;

    private ImageView csp_close;

    private RelativeLayout container_overlay;

    private RelativeLayout container_voting;

    private LinearLayout container_rating_result;

    private CustomText tc_rating_value;

    private CustomText tc_rating_average;

    private RatingBar rating_bar;

    private RatingBar rating_bar_result;

    private CardView card_view;


    /**
     * Shared Volley loader used for all NetworkImageView requests in this row.
     */
    private ImageLoader imageLoader;

    private LinearLayout shared_container;

    private NetworkImageView csc_share_avatar;

    private CustomText csc_share_username;

    private CustomText csc_shared_at;

    private CustomText csc_shared_text;

    private CustomText csc_delete;


    /**
     * rateListener is not kept in a field: the anonymous rating listener captures it, and a null
     * one makes rating changes do nothing.
     */
    public RatingHolder(View itemView, Context context, ImageLoader loader, OnToggleClickListener toggleListener, OnRateListener rateListener) {
        super(itemView);

        this.imageLoader = loader;
        this.context = context;
        this.listener = toggleListener;


        this.csp_image = (NetworkImageView) itemView.findViewById(R.id.csp_image);
        this.csc_avatar = (NetworkImageView) itemView.findViewById(R.id.csr_avatar);
        this.csr_username = (CustomText) itemView.findViewById(R.id.csr_username);
        this.csr_create_date = (CustomText) itemView.findViewById(R.id.csr_create_date);
        this.csr_end_date = (CustomText) itemView.findViewById(R.id.csr_end_date);
        this.csc_question = (CustomText) itemView.findViewById(R.id.csc_question);
        this.csc_liked = (CustomText) itemView.findViewById(R.id.csc_liked);
        this.csc_comments = (CustomText) itemView.findViewById(R.id.csc_comments);
        // Kept as a local because bind never changes it; it only needs its click listener.
        CustomText csc_shared = (CustomText) itemView.findViewById(R.id.csc_shared);
        this.rating_bar = (RatingBar) itemView.findViewById(R.id.rating_bar);
        this.rating_bar_result = (RatingBar) itemView.findViewById(R.id.rating_bar_result);
        this.container_rating_result = (LinearLayout) itemView.findViewById(R.id.container_rating_result);
        this.container_overlay = (RelativeLayout) itemView.findViewById(R.id.container_overlay);
        this.tc_rating_value = (CustomText) itemView.findViewById(R.id.tc_rating_value);
        this.tc_rating_average = (CustomText) itemView.findViewById(R.id.tc_rating_average);

        this.shared_container = (LinearLayout) itemView.findViewById(R.id.shared_container);
        this.csc_share_avatar = (NetworkImageView) itemView.findViewById(R.id.csc_share_avatar);
        this.csc_share_username = (CustomText) itemView.findViewById(R.id.csc_share_username);
        this.csc_shared_at = (CustomText) itemView.findViewById(R.id.csc_shared_at);
        this.csc_shared_text = (CustomText) itemView.findViewById(R.id.csc_shared_text);

        this.csc_delete = (CustomText) itemView.findViewById(R.id.csc_delete);


        this.csp_close = (ImageView) itemView.findViewById(R.id.csp_close);
        this.container_voting = (RelativeLayout) itemView.findViewById(R.id.container_voting);

        this.card_view = (CardView) itemView.findViewById(R.id.card_view);

        // The callback also fires for programmatic changes such as the reset to 0 in bind, so the
        // receiver must check fromUser to tell real votes apart.
        this.rating_bar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                if (rateListener != null) {
                    // getAdapterPosition is RecyclerView.NO_POSITION when the row has been removed
                    // and not yet rebound.
                    rateListener.rate(ratingBar, rating, fromUser, getAdapterPosition());
                }
            }
        });

        // card_view is not wired here; bind attaches or clears its listener per poll.
        csc_shared.setOnClickListener(this);
        this.csc_liked.setOnClickListener(this);
        this.csc_comments.setOnClickListener(this);
        this.csp_close.setOnClickListener(this);
        this.csc_share_username.setOnClickListener(this);
        this.csc_share_avatar.setOnClickListener(this);
        this.csc_avatar.setOnClickListener(this);
        this.csp_image.setOnClickListener(this);
        this.csr_username.setOnClickListener(this);
        this.csc_delete.setOnClickListener(this);
    }


    public void bind(Poll poll) {

        User user = DBHelper.getUser();

        // The delete action is shown only to the poll's own author, so not when no user is stored
        // or the poll has no author.
        this.csc_delete.setVisibility((user != null) && (poll.getAuthor() != null) && (user.getId() == poll.getAuthor().getId()) ? View.VISIBLE : View.GONE);

        // Holders are recycled, so these views are reset to hidden before the poll decides whether
        // to show them again.
        this.shared_container.setVisibility(View.GONE);

        this.container_voting.setVisibility(View.GONE);

        // A sponsored poll shows the close button instead of the author avatar, username and
        // creation time.
        this.csp_close.setVisibility(poll.getIs_sponsored() ? View.VISIBLE : View.GONE);

        this.csc_avatar.setVisibility(poll.getIs_sponsored() ? View.GONE : View.VISIBLE);
        this.csr_username.setVisibility(poll.getIs_sponsored() ? View.GONE : View.VISIBLE);
        this.csr_create_date.setVisibility(poll.getIs_sponsored() ? View.GONE : View.VISIBLE);


        this.container_overlay.setVisibility(View.GONE);
        this.csp_image.setVisibility(View.VISIBLE);

        // The result block with the average rating appears only after the user has voted.
        this.container_rating_result.setVisibility(poll.getHas_voted() ? View.VISIBLE : View.GONE);


        // Link polls make the whole card tappable through onClick and render the question with
        // generateSpannable. Other polls clear the card listener and give the question URL spans
        // with LinkTouchMovementMethod, so taps on links inside the text are handled.
        if (poll.getHas_link()) {
            this.csc_question.setText(CommonFuncs.generateSpannable(poll.getQuestion(), ContextCompat.getColor(context, R.color.colorBlueRadio)));
            this.card_view.setOnClickListener(this);
        } else {
            this.card_view.setOnClickListener(null);
            this.csc_question.setText(CommonFuncs.generateUrlSpannable(context, poll.getQuestion(), ContextCompat.getColor(context, R.color.colorQuestion), 0, ContextCompat.getColor(context, R.color.colorBlueRadio), 0));
            this.csc_question.setMovementMethod(new LinkTouchMovementMethod());
        }


        // An empty URL makes NetworkImageView cancel any earlier request and show the default
        // image, so a recycled row never keeps another author's avatar.
        if (poll.getAuthor() != null && poll.getAuthor().getAvatar_thumb() != null && !poll.getAuthor().getAvatar_thumb().trim().isEmpty()) {

            this.csc_avatar.setDefaultImageResId(R.drawable.no_profile);
            this.csc_avatar.setErrorImageResId(R.drawable.no_profile);
            this.csc_avatar.setImageUrl(poll.getAuthor().getAvatar_thumb(), imageLoader);
        } else {
            this.csc_avatar.setDefaultImageResId(R.drawable.no_profile);
            this.csc_avatar.setErrorImageResId(R.drawable.no_profile);
            this.csc_avatar.setImageUrl("", imageLoader);
        }


        // Clears a star value left over from the previous poll bound to this holder.
        this.rating_bar.setRating(0);


        if (poll.getIs_shared()) {

            this.shared_container.setVisibility(View.VISIBLE);

            // Only a null comment hides the text; an empty comment still shows an empty view.
            this.csc_shared_text.setVisibility((poll.getShared_comment() != null) ? View.VISIBLE : View.GONE);

            if (poll.getShared_author() != null) {

                if ((poll.getShared_author().getAvatar_thumb() != null) && !poll.getShared_author().getAvatar_thumb().trim().isEmpty()) {
                    this.csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                    this.csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                    this.csc_share_avatar.setImageUrl(poll.getShared_author().getAvatar_thumb(), imageLoader);
                } else {
                    this.csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                    this.csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                    this.csc_share_avatar.setImageUrl("", imageLoader);
                }

                // Shown as "@name", matching the author line below.
                this.csc_share_username.setText(String.format("@%s", poll.getShared_author().getUsername()));
            } else {

                this.csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                this.csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                this.csc_share_avatar.setImageUrl("", imageLoader);
                this.csc_share_username.setText("");
            }

            this.csc_shared_at.setText(poll.getShared_date());
            if (poll.getShared_comment() != null) {
                this.csc_shared_text.setText(poll.getShared_comment());

                // Replaces the plain text just set with URL-highlighted text so links in the
                // shared comment can be tapped like those in the question.
                this.csc_shared_text.setText(CommonFuncs.generateUrlSpannable(context, poll.getShared_comment(), ContextCompat.getColor(context, R.color.colorQuestion), 0, ContextCompat.getColor(context, R.color.colorBlueRadio), 0));
                this.csc_shared_text.setMovementMethod(new LinkTouchMovementMethod());
            } else {
                this.csc_shared_text.setText("");
            }
        }


        // Without a vote, an open poll shows the voting controls. A closed one shows the overlay
        // on top of the poll image.
        if (!poll.getHas_voted()) {

            if (poll.isVoting()) {
                this.container_overlay.setVisibility(View.GONE);
                this.container_voting.setVisibility(View.VISIBLE);
            } else {

                this.container_overlay.setVisibility(View.VISIBLE);

                if (poll.getImage() != null && !poll.getImage().trim().isEmpty()) {

                    this.csp_image.setDefaultImageResId(R.drawable.no_image);
                    this.csp_image.setErrorImageResId(R.drawable.no_image);
                    this.csp_image.setImageUrl(poll.getImage(), imageLoader);
                } else {
                    this.csp_image.setImageUrl("", imageLoader);
                    this.csp_image.setDefaultImageResId(R.drawable.no_image);
                    this.csp_image.setErrorImageResId(R.drawable.no_image);
                }
            }
        } else {

            // After voting, the image is hidden only when the URL is null or empty. A
            // whitespace-only URL such as " " passes this check but fails the trimmed one below,
            // so it shows the no_image placeholder instead.
            if (poll.getImage() != null && !poll.getImage().isEmpty()) {

                if (poll.getImage() != null && !poll.getImage().trim().isEmpty()) {

                    this.csp_image.setDefaultImageResId(R.drawable.no_image);
                    this.csp_image.setErrorImageResId(R.drawable.no_image);
                    this.csp_image.setImageUrl(poll.getImage(), imageLoader);
                } else {
                    this.csp_image.setImageUrl("", imageLoader);
                    this.csp_image.setDefaultImageResId(R.drawable.no_image);
                    this.csp_image.setErrorImageResId(R.drawable.no_image);
                }

            } else {
                this.csp_image.setVisibility(View.GONE);
            }


            // Average rating rounded to two decimals
            Float average = Math.round(poll.getTotal_average_rating() * 100.00) / 100.00F;


            // A total of 3.456 gives 345.6, rounded to 346, then 3.46. The 0.01 step lets the bar
            // fill to that exact fraction instead of snapping to whole or half stars.
            this.rating_bar_result.setStepSize(0.01f);
            // The bar has as many stars as the average rounded up: 3.46 gives 4 stars with 3.46
            // filled, and an average of 0 gives 0 stars.
            this.rating_bar_result.setNumStars((int) Math.ceil(average));
            this.rating_bar_result.setRating(average);

            // The vote count serves both as the plural quantity and as the number inserted into
            // the chosen string.
            this.tc_rating_value.setText(context.getResources().getQuantityString(R.plurals.total_nb_rating, poll.getTotal_rating_votes(), poll.getTotal_rating_votes()));

            // Float.toString prints values such as "3.46" or "4.0".
            this.tc_rating_average.setText(average.toString());


        }

        // Without an author, the username is blanked so a recycled row does not show the previous
        // name.
        this.csr_username.setText(poll.getAuthor() != null ? String.format("@%s", poll.getAuthor().getUsername()) : "");

        this.csr_create_date.setText(poll.getElapsed_time());

        // For sponsored polls the end-date slot shows the total vote count instead. Otherwise it
        // shows the expiry date, or is blank when there is none.
        this.csr_end_date.setText(
                poll.getIs_sponsored() ? context.getResources().getQuantityString(R.plurals.total_sponsored, poll.getTotal_votes(), poll.getTotal_votes()) : (poll.getExpiry_date() != null ? poll.getExpiry_date() : "")
        );


        this.csc_liked.setText(String.format("%s", poll.getNum_of_likes()));

        // Only the left drawable is set: a red heart when the user has liked the poll, otherwise
        // the plain heart.
        this.csc_liked.setCompoundDrawablesWithIntrinsicBounds(poll.getHas_liked() ? R.drawable.ic_heart_red : R.drawable.ic_heart, 0, 0, 0);

        this.csc_comments.setText(String.format("%s", poll.getNum_of_comments()));

    }

    /**
     * Every registered view shares this handler, so the receiver tells them apart by the view
     * passed in.
     */
    @Override
    public void onClick(View v) {

        if (listener != null) {

            listener.onToggleClick(v, getAdapterPosition());
        }

    }
}
