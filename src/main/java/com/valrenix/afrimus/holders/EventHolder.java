/*
 * Shows one event poll in a RecyclerView. The constructor finds every child view once; bind writes
 * a Poll's author, optional share header, image, event day and month, title, location and counters
 * into them; onClick reports taps. Taps on the avatars, usernames, counters, arrow, calendar and,
 * for polls with a link, the card all reach the one OnToggleClickListener with the row's adapter
 * position, so the listener must tell them apart by the view it receives. The Context supplies the
 * plural string for the interested count, and images load through the shared Volley ImageLoader.
 */
package com.valrenix.afrimus.holders;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Poll;

import java.util.Date;

public class EventHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Used in bind only to read the plural resource for the interested count.
     */
    private Context context;

    private NetworkImageView csr_avatar;
    private NetworkImageView csp_image;
    private CustomText csc_question;
    private CustomText csr_username;
    private CustomText csr_create_date;
    private CustomText ce_duration;
    private CustomText ce_event_day;
    private CustomText ce_event_month;
    private CustomText ce_event_name;
    private CustomText ce_event_location;
    private CustomText csc_liked;
    private CustomText csc_comments;
    private CustomText csc_shared;
    private CustomText ce_total_interested;
    private ImageView ce_arrow_down;
    private ImageView ce_image_calendar;

    private LinearLayout shared_container;
    private NetworkImageView csc_share_avatar;
    private CustomText csc_share_username;
    private CustomText csc_shared_at;
    private CustomText csc_shared_text;
    private CardView card_view;

    private ImageLoader imageLoader;
    private OnToggleClickListener listener;

    public EventHolder(View itemView, Context context, ImageLoader imageLoader, OnToggleClickListener listener) {
        super(itemView);
        this.imageLoader = imageLoader;
        this.context = context;
        this.listener = listener;

        // Views are looked up once per holder. bind only rewrites their content, so the lookups
        // don't repeat for each poll.
        this.csr_avatar = (NetworkImageView) itemView.findViewById(R.id.csr_avatar);
        this.csp_image = (NetworkImageView) itemView.findViewById(R.id.csp_image);
        this.csc_question = (CustomText) itemView.findViewById(R.id.csc_question);
        this.csr_username = (CustomText) itemView.findViewById(R.id.csr_username);
        this.csr_create_date = (CustomText) itemView.findViewById(R.id.csr_create_date);
        this.ce_duration = (CustomText) itemView.findViewById(R.id.ce_duration);
        this.ce_event_day = (CustomText) itemView.findViewById(R.id.ce_event_day);
        this.ce_event_month = (CustomText) itemView.findViewById(R.id.ce_event_month);
        this.ce_event_name = (CustomText) itemView.findViewById(R.id.ce_event_name);
        this.ce_event_location = (CustomText) itemView.findViewById(R.id.ce_event_location);
        this.csc_liked = (CustomText) itemView.findViewById(R.id.csc_liked);
        this.csc_comments = (CustomText) itemView.findViewById(R.id.csc_comments);
        this.csc_shared = (CustomText) itemView.findViewById(R.id.csc_shared);
        this.ce_total_interested = (CustomText) itemView.findViewById(R.id.ce_total_interested);
        this.ce_arrow_down = (ImageView) itemView.findViewById(R.id.ce_arrow_down);
        this.ce_image_calendar = (ImageView) itemView.findViewById(R.id.ce_image_calendar);

        this.shared_container = (LinearLayout)itemView.findViewById(R.id.shared_container);
        this.csc_share_avatar = (NetworkImageView) itemView.findViewById(R.id.csc_share_avatar);
        this.csc_share_username = (CustomText) itemView.findViewById(R.id.csc_share_username);
        this.csc_shared_at = (CustomText) itemView.findViewById(R.id.csc_shared_at);
        this.csc_shared_text = (CustomText) itemView.findViewById(R.id.csc_shared_text);
        this.card_view = (CardView) itemView.findViewById(R.id.card_view);
    }

    /**
     * A poll without an author shows no avatar or name. The shared block is hidden first and shown
     * again only for shared polls, so a recycled row never keeps a previous poll's share header. Click
     * listeners are attached on every bind. All of them go to onClick.
     */
    public void bind(Poll poll) {
        shared_container.setVisibility(View.GONE);
        // Setting a listener on a view replaces its old one, so repeated binds on a reused row
        // don't stack handlers.
        csc_shared.setOnClickListener(this);
        csc_liked.setOnClickListener(this);
        csc_comments.setOnClickListener(this);
        ce_arrow_down.setOnClickListener(this);
        ce_image_calendar.setOnClickListener(this);
        csc_share_avatar.setOnClickListener(this);
        csc_share_username.setOnClickListener(this);
        csr_avatar.setOnClickListener(this);
        csr_username.setOnClickListener(this);
        csc_question.setText(poll.getQuestion());

        // Polls with a link also make the whole card report clicks; other polls' cards don't.
        if (poll.getHas_link()) {
            card_view.setOnClickListener(this);
        } else {
            card_view.setOnClickListener(null);
        }

        // The author, then the thumbnail, then non-blank text are checked in that order, so a null
        // author never reaches getAvatar_thumb. Otherwise the empty URL makes NetworkImageView
        // cancel any pending load and show no_image instead of the previous row's avatar.
        if ((poll.getAuthor() != null) && (poll.getAuthor().getAvatar_thumb() != null) && !poll.getAuthor().getAvatar_thumb().trim().isEmpty()) {
            csr_avatar.setDefaultImageResId(R.drawable.no_image);
            csr_avatar.setErrorImageResId(R.drawable.no_image);
            csr_avatar.setImageUrl(poll.getAuthor().getAvatar_thumb(), imageLoader);
        } else {
            csr_avatar.setDefaultImageResId(R.drawable.no_image);
            csr_avatar.setErrorImageResId(R.drawable.no_image);
            csr_avatar.setImageUrl("", imageLoader);
        }

        if (poll.getIs_shared()) {
            shared_container.setVisibility(View.VISIBLE);
            // The comment text is set further down only when it is non-null. Hiding the view here
            // keeps a comment left from an earlier poll out of sight. An empty comment still shows
            // the view.
            csc_shared_text.setVisibility((poll.getShared_comment() != null) ? View.VISIBLE : View.GONE);

            if (poll.getShared_author() != null) {
                // The shared avatar falls back to no_profile, where the author avatar above uses
                // no_image.
                if ((poll.getShared_author().getAvatar_thumb() != null) && !poll.getShared_author().getAvatar_thumb().trim().isEmpty()) {
                    csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                    csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                    csc_share_avatar.setImageUrl(poll.getShared_author().getAvatar_thumb(), imageLoader);
                } else {
                    csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                    csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                    csc_share_avatar.setImageUrl("", imageLoader);
                }
                // The username is shown with an at sign, e.g. "ama" becomes "@ama". With no shared
                // author, the username text is cleared.
                csc_share_username.setText(String.format("@%s", poll.getShared_author().getUsername()));
            } else {
                csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                csc_share_avatar.setImageUrl("", imageLoader);
                csc_share_username.setText("");
            }

            csc_shared_at.setText(poll.getShared_date());
            if (poll.getShared_comment()  != null) {
                csc_shared_text.setText(poll.getShared_comment());
            }
        }


        // Uses the same fallback as the avatar: a null or blank image URL shows no_image and stops
        // any load started for an earlier poll.
        if ((poll.getImage() != null) && !poll.getImage().trim().isEmpty()) {
            csp_image.setDefaultImageResId(R.drawable.no_image);
            csp_image.setErrorImageResId(R.drawable.no_image);
            csp_image.setImageUrl(poll.getImage(), imageLoader);
        } else {
            csp_image.setDefaultImageResId(R.drawable.no_image);
            csp_image.setErrorImageResId(R.drawable.no_image);
            csp_image.setImageUrl("", imageLoader);
        }

        // A null author gives an empty name. A present author's username goes to setText as it is,
        // even when null.
        csr_username.setText(poll.getAuthor() != null ? poll.getAuthor().getUsername() : "");
        csr_create_date.setText(poll.getElapsed_time());

        ce_duration.setText(poll.getEvent_duration());

        // Day and month are filled only when the end date is non-blank, and they are taken from
        // the event start date as parsed by CommonFuncs.formatDate. A blank end date, or a start
        // date that parses to null, leaves both fields empty.
        if ((poll.getEnd_date() != null) && !poll.getEnd_date().trim().isEmpty()) {
            Date date = CommonFuncs.formatDate(poll.getEvent_start_date());
            if (date != null) {
                ce_event_day.setText(CommonFuncs.getDayFromDate(date));
                ce_event_month.setText(CommonFuncs.getMonthFromDate(date));
            } else {
                ce_event_day.setText("");
                ce_event_month.setText("");
            }
        } else {
            ce_event_day.setText("");
            ce_event_month.setText("");
        }

        ce_event_name.setText(poll.getEvent_title());
        ce_event_location.setText(poll.getEvent_location());

        // getQuantityString picks the plural form from the count and also formats that count into
        // it. For example, in English 1 total vote picks the "one" form and 5 picks the "other"
        // form, each showing its number.
        ce_total_interested.setText(context.getResources().getQuantityString(R.plurals.total_sponsored, poll.getTotal_votes(), poll.getTotal_votes()));
        // Formats the count as text, for example 12 becomes "12".
        csc_liked.setText(String.format("%s", poll.getNum_of_likes()));
        // ic_heart_red goes on the left when the viewer has liked the poll, ic_heart otherwise.
        // The zeros leave top, right and bottom with no drawable.
        csc_liked.setCompoundDrawablesWithIntrinsicBounds(((poll.getHas_liked()) ? R.drawable.ic_heart_red : R.drawable.ic_heart), 0, 0, 0);
        csc_comments.setText(String.format("%s", poll.getNum_of_comments()));
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // v is whichever registered view was tapped, so one callback serves the avatars,
            // usernames, counters, arrow, calendar and card. The position may be NO_POSITION (-1)
            // while a layout change is pending.
            listener.onToggleClick(v, getAdapterPosition());
        }
    }
}
