package com.valrenix.afrimus.holders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.behaviours.LinkTouchMovementMethod;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.models.User;

/**
 * Binds a sponsored poll card: image, question, two answer buttons and the social counters. All
 * taps go to a single listener together with the current adapter position.
 */
public class SurveySponsoredHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    private Context context;
    private ImageLoader imageLoader;
    private OnToggleClickListener listener;

    private NetworkImageView csp_image;
    private CustomText csc_question, csc_liked, csc_comments, csc_shared, csp_text_sponsored, csp_nb_votes;
    private Button csc_button_no, csc_button_yes;
    private ImageView csp_close;
    private LinearLayout shared_container;
    private NetworkImageView csc_share_avatar;
    private CustomText csc_share_username, csc_shared_at, csc_shared_text, csc_delete;
    private CardView card_view;

    public SurveySponsoredHolder(View itemView, Context context, ImageLoader imageLoader, OnToggleClickListener listener) {
        super(itemView);
        this.imageLoader = imageLoader;
        this.context = context;
        this.listener = listener;

        csp_image = (NetworkImageView) itemView.findViewById(R.id.csp_image);
        csc_question = (CustomText) itemView.findViewById(R.id.csc_question);
        csc_liked = (CustomText) itemView.findViewById(R.id.csc_liked);
        csc_comments = (CustomText) itemView.findViewById(R.id.csc_comments);
        csc_shared = (CustomText) itemView.findViewById(R.id.csc_shared);
        csp_text_sponsored = (CustomText) itemView.findViewById(R.id.csp_text_sponsored);
        csp_nb_votes = (CustomText) itemView.findViewById(R.id.csp_nb_votes);
        csc_button_no = (Button) itemView.findViewById(R.id.csc_button_no);
        csc_button_yes = (Button) itemView.findViewById(R.id.csc_button_yes);
        csp_close = (ImageView) itemView.findViewById(R.id.csp_close);

        shared_container = (LinearLayout) itemView.findViewById(R.id.shared_container);
        csc_share_avatar = (NetworkImageView) itemView.findViewById(R.id.csc_share_avatar);
        csc_share_username = (CustomText) itemView.findViewById(R.id.csc_share_username);
        csc_shared_at = (CustomText) itemView.findViewById(R.id.csc_shared_at);
        csc_shared_text = (CustomText) itemView.findViewById(R.id.csc_shared_text);
        csc_delete = (CustomText) itemView.findViewById(R.id.csc_delete);

        card_view = (CardView) itemView.findViewById(R.id.card_view);
    }

    public void bind(Poll poll) {
        User user = DBHelper.getUser();
        // When no user is stored or the poll has no author, the delete control keeps its previous
        // visibility.
        if (user != null && poll.getAuthor() != null) {
            this.csc_delete.setVisibility(user.getId() == poll.getAuthor().getId() ? View.VISIBLE : View.GONE);
        }

        this.shared_container.setVisibility(View.GONE);
        // Both answer buttons always forward taps, whatever labels and tags they end up with
        // below.
        this.csc_shared.setOnClickListener(this);
        this.csc_liked.setOnClickListener(this);
        this.csc_comments.setOnClickListener(this);
        this.csc_button_no.setOnClickListener(this);
        this.csc_button_yes.setOnClickListener(this);
        this.csc_share_username.setOnClickListener(this);
        this.csc_share_avatar.setOnClickListener(this);
        this.csp_close.setOnClickListener(this);
        this.csc_delete.setOnClickListener(this);

        // The buttons are relabelled and retagged only when there are exactly two choices. With
        // any other count they keep the text and tags they already had.
        if (poll.getPoll_choices().size() == 2) {
            // When both choices read yes or no (trimmed, case ignored), the buttons use the
            // localized yes/no labels. The tag is the index of the matching choice, so ["no",
            // "yes"] gives yes tag 1 and no tag 0.
            if ((poll.getPoll_choices().get(0).getChoice_text().trim().toLowerCase().equals("yes") || poll.getPoll_choices().get(0).getChoice_text().trim().toLowerCase().equals("no")) && (poll.getPoll_choices().get(1).getChoice_text().trim().toLowerCase().equals("yes") || poll.getPoll_choices().get(1).getChoice_text().trim().toLowerCase().equals("no"))) {
                if (poll.getPoll_choices().get(0).getChoice_text().trim().toLowerCase().equals("yes")) {
                    this.csc_button_yes.setText(context.getResources().getString(R.string.yes));
                    this.csc_button_yes.setTag(0);
                    this.csc_button_no.setText(context.getResources().getString(R.string.no));
                    this.csc_button_no.setTag(1);
                } else {
                    this.csc_button_yes.setText(context.getResources().getString(R.string.yes));
                    this.csc_button_yes.setTag(1);
                    this.csc_button_no.setText(context.getResources().getString(R.string.no));
                    this.csc_button_no.setTag(0);
                }
            } else {
                // Any other pair is shown as written: the first choice goes on the yes button with
                // tag 0, and the second on the no button with tag 1.
                this.csc_button_yes.setText(poll.getPoll_choices().get(0).getChoice_text());
                this.csc_button_yes.setTag(0);
                this.csc_button_no.setText(poll.getPoll_choices().get(1).getChoice_text());
                this.csc_button_no.setTag(1);
            }
        }
        if (poll.getIs_shared()) {
            this.shared_container.setVisibility(View.VISIBLE);
            // A null shared comment hides the text view and also clears its text below.
            this.csc_shared_text.setVisibility(poll.getShared_comment() != null ? View.VISIBLE : View.GONE);
            if (poll.getShared_author() != null) {
                if (poll.getShared_author().getAvatar_thumb() != null && !poll.getShared_author().getAvatar_thumb().trim().isEmpty()) {
                    this.csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                    this.csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                    this.csc_share_avatar.setImageUrl(poll.getShared_author().getAvatar_thumb(), imageLoader);
                } else {
                    this.csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                    this.csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                    this.csc_share_avatar.setImageUrl("", imageLoader);
                }
                this.csc_share_username.setText(String.format("@%s", poll.getShared_author().getUsername()));
            } else {
                this.csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                this.csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                this.csc_share_avatar.setImageUrl("", imageLoader);
                this.csc_share_username.setText("");
            }
            this.csc_shared_at.setText(poll.getShared_date());
            if (poll.getShared_comment() != null) {
                this.csc_shared_text.setText(CommonFuncs.generateUrlSpannable(context, poll.getShared_comment(), ContextCompat.getColor(context, R.color.colorQuestion), 0, ContextCompat.getColor(context, R.color.colorBlueRadio), 0));
                this.csc_shared_text.setMovementMethod(new LinkTouchMovementMethod());
            } else {
                this.csc_shared_text.setText("");
            }
        }
        // A linked poll makes the whole card forward taps. Otherwise, only the link spans inside
        // the question react to touches.
        if (poll.getHas_link()) {
            this.csc_question.setText(CommonFuncs.generateSpannable(poll.getQuestion(), ContextCompat.getColor(context, R.color.colorBlueRadio)));
            this.card_view.setOnClickListener(this);
        } else {
            this.card_view.setOnClickListener(null);
            this.csc_question.setText(CommonFuncs.generateUrlSpannable(context, poll.getQuestion(), ContextCompat.getColor(context, R.color.colorQuestion), 0, ContextCompat.getColor(context, R.color.colorBlueRadio), 0));
            this.csc_question.setMovementMethod(new LinkTouchMovementMethod());
        }

        // A missing or blank image URL is passed as "" so the no-image placeholder replaces the
        // previous row's picture.
        if (poll.getImage() != null && !poll.getImage().trim().isEmpty()) {
            this.csp_image.setDefaultImageResId(R.drawable.no_image);
            this.csp_image.setErrorImageResId(R.drawable.no_image);
            this.csp_image.setImageUrl(poll.getImage(), imageLoader);
        } else {
            this.csp_image.setDefaultImageResId(R.drawable.no_image);
            this.csp_image.setErrorImageResId(R.drawable.no_image);
            this.csp_image.setImageUrl("", imageLoader);
        }
        // The total is passed twice: once to pick the plural form and once as the value shown.
        this.csp_nb_votes.setText(context.getResources().getQuantityString(R.plurals.total_sponsored, poll.getTotal_votes(), poll.getTotal_votes()));
        // The sponsor label is the category name, so a sponsored poll must carry a category.
        this.csp_text_sponsored.setText(poll.getCategory().getName());
        // The count is formatted to a String so that setText does not read the int as a resource
        // id.
        this.csc_liked.setText(String.format("%s", poll.getNum_of_likes()));
        this.csc_liked.setCompoundDrawablesWithIntrinsicBounds(poll.getHas_liked() ? R.drawable.ic_heart_red : R.drawable.ic_heart, 0, 0, 0);

        this.csc_comments.setText(String.format("%s", poll.getNum_of_comments()));
    }

    /**
     * The listener receives the tapped view and the position at the moment of the click. With no
     * listener, taps are ignored.
     */
    @Override
    public void onClick(View v) {
        if (this.listener != null) {
            this.listener.onToggleClick(v, getAdapterPosition());
        }
    }
}
