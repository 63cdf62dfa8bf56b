package com.valrenix.afrimus.holders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.ViewType;
import com.valrenix.afrimus.adapters.SurveyCheckBoxRecyclerAdapter;
import com.valrenix.afrimus.behaviours.LinkTouchMovementMethod;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.models.User;

/**
 * Binds one survey poll into a recycled card. Every visibility, text and listener below is set
 * again on each bind so that nothing from the previously bound poll shows through.
 */
public class SurveyRadioHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ViewType {

    private Context context;
    private ImageLoader imageLoader;
    private OnToggleClickListener listener;
    private NetworkImageView csc_avatar;
    private CustomText csc_username, csc_create_date, csc_end_date, csc_question;
    private RecyclerView trending_all_recycler_view_radio;
    private RelativeLayout container_image_yes_no, layout_summary;

    private NetworkImageView image_yes_no;
    private CustomText csc_total_vote_cast, csc_duration_vote;
    private CustomText csc_liked, csc_comments, csc_shared;
    private CustomText text_survey;
    private Button csc_button_no, csc_button_yes;
    private ImageView csp_close;
    private RelativeLayout container_voting;
    private LinearLayout shared_container;
    private NetworkImageView csc_share_avatar;
    private CustomText csc_share_username, csc_shared_at, csc_shared_text, csc_delete;
    private CardView card_view;

    public SurveyRadioHolder(View itemView, Context context, ImageLoader imageLoader, OnToggleClickListener listener) {
        super(itemView);
        this.imageLoader = imageLoader;
        this.context = context;
        this.listener = listener;

        csc_avatar = (NetworkImageView) itemView.findViewById(R.id.csc_avatar);
        csc_username = (CustomText) itemView.findViewById(R.id.csc_username);
        csc_create_date = (CustomText) itemView.findViewById(R.id.csc_create_date);
        csc_end_date = (CustomText) itemView.findViewById(R.id.csc_end_date);
        csc_question = (CustomText) itemView.findViewById(R.id.csc_question);

        trending_all_recycler_view_radio = (RecyclerView) itemView.findViewById(R.id.trending_all_recycler_view_radio);

        container_image_yes_no = (RelativeLayout) itemView.findViewById(R.id.container_image_yes_no);
        layout_summary = (RelativeLayout) itemView.findViewById(R.id.layout_summary);


        image_yes_no = (NetworkImageView) itemView.findViewById(R.id.image_yes_no);


        csc_total_vote_cast = (CustomText) itemView.findViewById(R.id.csc_total_vote_cast);
        csc_duration_vote = (CustomText) itemView.findViewById(R.id.csc_duration_vote);

        csc_liked = (CustomText) itemView.findViewById(R.id.csc_liked);
        csc_comments = (CustomText) itemView.findViewById(R.id.csc_comments);
        csc_shared = (CustomText) itemView.findViewById(R.id.csc_shared);
        text_survey = (CustomText) itemView.findViewById(R.id.text_survey);
        csc_button_no = (Button) itemView.findViewById(R.id.csc_button_no);
        csc_button_yes = (Button) itemView.findViewById(R.id.csc_button_yes);

        csp_close = (ImageView) itemView.findViewById(R.id.csp_close);

        container_voting = (RelativeLayout) itemView.findViewById(R.id.container_voting);

        shared_container = (LinearLayout) itemView.findViewById(R.id.shared_container);
        csc_share_avatar = (NetworkImageView) itemView.findViewById(R.id.csc_share_avatar);
        csc_share_username = (CustomText) itemView.findViewById(R.id.csc_share_username);
        csc_shared_at = (CustomText) itemView.findViewById(R.id.csc_shared_at);
        csc_shared_text = (CustomText) itemView.findViewById(R.id.csc_shared_text);
        csc_delete = (CustomText) itemView.findViewById(R.id.csc_delete);

        card_view = (CardView) itemView.findViewById(R.id.card_view);
    }

    public void bind(Poll poll, int position) {
        User user = DBHelper.getUser();
        // The delete control shows only when a user is stored, the poll has an author and their
        // ids match.
        this.csc_delete.setVisibility(user != null && poll.getAuthor() != null && user.getId() == poll.getAuthor().getId() ? View.VISIBLE : View.GONE);

        // These sections are hidden first and shown again only by the branches below that need
        // them.
        this.shared_container.setVisibility(View.GONE);
        this.container_voting.setVisibility(View.GONE);
        this.layout_summary.setVisibility(View.GONE);
        // Sponsored polls show the close icon instead of the author's avatar, name and creation
        // date.
        this.csp_close.setVisibility(poll.getIs_sponsored() ? View.VISIBLE : View.GONE);
        this.csc_avatar.setVisibility(poll.getIs_sponsored() ? View.GONE : View.VISIBLE);
        this.csc_username.setVisibility(poll.getIs_sponsored() ? View.GONE : View.VISIBLE);
        this.csc_create_date.setVisibility(poll.getIs_sponsored() ? View.GONE : View.VISIBLE);
        // For a poll with a link, the whole card forwards taps to the listener. Otherwise, link
        // spans inside the question are made tappable through the movement method.
        if (poll.getHas_link()) {
            this.csc_question.setText(CommonFuncs.generateSpannable(poll.getQuestion(), ContextCompat.getColor(context, R.color.colorBlueRadio)));
            this.card_view.setOnClickListener(this);
        } else {
            this.card_view.setOnClickListener(null);
            this.csc_question.setText(CommonFuncs.generateUrlSpannable(context, poll.getQuestion(), ContextCompat.getColor(context, R.color.colorQuestion), 0, ContextCompat.getColor(context, R.color.colorBlueRadio), 0));
            this.csc_question.setMovementMethod(new LinkTouchMovementMethod());
        }
        // The placeholder and error images are set before the URL. Passing "" for a missing or
        // blank thumbnail makes NetworkImageView show the placeholder instead of the previous
        // row's image.
        if (poll.getAuthor() != null && poll.getAuthor().getAvatar_thumb() != null && !poll.getAuthor().getAvatar_thumb().trim().isEmpty()) {
            this.csc_avatar.setDefaultImageResId(R.drawable.no_profile);
            this.csc_avatar.setErrorImageResId(R.drawable.no_profile);
            this.csc_avatar.setImageUrl(poll.getAuthor().getAvatar_thumb(), imageLoader);
        } else {
            this.csc_avatar.setDefaultImageResId(R.drawable.no_profile);
            this.csc_avatar.setErrorImageResId(R.drawable.no_profile);
            this.csc_avatar.setImageUrl("", imageLoader);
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
        this.csc_username.setText(poll.getAuthor() != null ? String.format("@%s", poll.getAuthor().getUsername()) : "");
        this.csc_create_date.setText(poll.getElapsed_time());

        // For sponsored polls this line shows the vote count, using the count both to pick the
        // plural form and as the format argument. Otherwise it shows the expiry date, or blank
        // when there is none.
        this.csc_end_date.setText(poll.getIs_sponsored() ? context.getResources().getQuantityString(R.plurals.total_sponsored, poll.getTotal_votes(), poll.getTotal_votes())
                : (poll.getExpiry_date() != null ? poll.getExpiry_date() : ""));


        // The count is formatted to a String because setText(int) would treat a bare int as a
        // string resource id.
        this.csc_liked.setText(String.format("%s", poll.getNum_of_likes()));
        this.csc_liked.setCompoundDrawablesWithIntrinsicBounds(poll.getHas_liked() ? R.drawable.ic_heart_red : R.drawable.ic_heart, 0, 0, 0);

        this.csc_comments.setText(String.format("%s", poll.getNum_of_comments()));

        // Listeners are attached on every bind. onClick reads the position at click time, so stale
        // positions from recycling do not matter.
        this.csc_shared.setOnClickListener(this);
        this.csc_liked.setOnClickListener(this);
        this.csc_comments.setOnClickListener(this);
        this.csp_close.setOnClickListener(this);
        this.csc_share_username.setOnClickListener(this);
        this.csc_share_avatar.setOnClickListener(this);
        this.csc_avatar.setOnClickListener(this);
        this.csc_username.setOnClickListener(this);
        this.csc_delete.setOnClickListener(this);
        this.image_yes_no.setOnClickListener(this);


        // All three answer layouts start hidden; exactly one is chosen below, or only the voting
        // container when the poll is voting.
        this.container_image_yes_no.setVisibility(View.GONE);
        this.layout_summary.setVisibility(View.GONE);
        this.trending_all_recycler_view_radio.setVisibility(View.GONE);
        // Survey type 2 uses the image with yes/no buttons instead of a choice list.
        if (poll.getSurvey_type() == TYPE_SURVEY_YES_NO) {
            this.container_image_yes_no.setVisibility(View.VISIBLE);

            if (poll.getImage() != null && !poll.getImage().trim().isEmpty()) {
                this.image_yes_no.setDefaultImageResId(R.drawable.no_image);
                this.image_yes_no.setErrorImageResId(R.drawable.no_image);
                this.image_yes_no.setImageUrl(poll.getImage(), imageLoader);
            } else {
                this.image_yes_no.setDefaultImageResId(R.drawable.no_image);
                this.image_yes_no.setErrorImageResId(R.drawable.no_image);
                this.image_yes_no.setImageUrl("", imageLoader);
            }

            // Each button's tag is the index of its matching choice. For example, choices ["No",
            // "Yes"] give yes tag 1 and no tag 0. The match trims and ignores case. The poll needs
            // at least one choice, or get(0) throws.
            if (poll.getPoll_choices().get(0).getChoice_text().trim().toLowerCase().equals("yes")) {
                this.csc_button_yes.setTag(0);
                this.csc_button_no.setTag(1);
            } else {
                this.csc_button_yes.setTag(1);
                this.csc_button_no.setTag(0);
            }
            this.csc_button_yes.setOnClickListener(this);
            this.csc_button_no.setOnClickListener(this);
        } else {
            // The label shows the category name for sponsored polls, so those need a category.
            // Other polls show the generic survey string.
            this.text_survey.setText(poll.getIs_sponsored() ? poll.getCategory().getName() : context.getResources().getString(R.string.survey));
            // Type 1 with exactly two choices is blue; type 1 with any other count, and type 0,
            // are pink.
            if (poll.getSurvey_type() == TYPE_SURVEY_IMAGE) {
                if (poll.getPoll_choices().size() == 2) {
                    this.text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlueRadio));
                } else {
                    this.text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
                }

            }
            if (poll.getSurvey_type() == TYPE_SURVEY_CHECK) {
                this.text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
            }
            // While voting is in progress, the voting container replaces the choice list.
            if (poll.isVoting()) {
                this.container_voting.setVisibility(View.VISIBLE);
            } else {
                this.trending_all_recycler_view_radio.setVisibility(View.VISIBLE);
                // Several layout managers may be set below, and the last one wins. Type 1 is
                // horizontal unless the user has voted, in which case it becomes vertical again.
                this.trending_all_recycler_view_radio.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

                // A new adapter is built on every bind. It receives this row and the shared
                // listener so that choice toggles report back to the same handler.
                SurveyCheckBoxRecyclerAdapter pollChoiceAdapter = new SurveyCheckBoxRecyclerAdapter(context, poll.getPoll_choices(), poll.getSurvey_type(), this, poll, imageLoader);
                pollChoiceAdapter.setOnToggleClickListener(listener);

                if (poll.getSurvey_type() == TYPE_SURVEY_IMAGE) {
                    this.trending_all_recycler_view_radio.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

                }
                if (poll.getSurvey_type() == TYPE_SURVEY_CHECK) {
                    this.trending_all_recycler_view_radio.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

                }
                if (poll.getHas_voted()) {
                    this.layout_summary.setVisibility(View.VISIBLE);
                    // The total is passed twice: once to select the plural form and once as the
                    // format argument.
                    this.csc_total_vote_cast.setText(context.getResources().getQuantityString(R.plurals.total_vote_cast, poll.getTotal_votes(), poll.getTotal_votes()));

                    // The duration string is filled with an empty argument.
                    this.csc_duration_vote.setText(context.getResources().getString(R.string.poll_duration, ""));

                    // Types 9 and 8 follow the same colour rule as types 1 and 0: blue only for
                    // type 9 with two choices.
                    if (poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS_IMAGE) {
                        if (poll.getPoll_choices().size() == 2) {
                            this.text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlueRadio));
                        } else {
                            this.text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
                        }
                    }
                    if (poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS) {
                        this.text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
                    }
                    this.trending_all_recycler_view_radio.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

                }
                // The adapter is attached only after the final layout manager has been chosen.
                this.trending_all_recycler_view_radio.setAdapter(pollChoiceAdapter);
                // scroll to the first confirmed choice
                if (poll.getSurvey_type() == TYPE_SURVEY_IMAGE) {
                    // The scan stops at the first confirmed choice. If no choice is confirmed, the
                    // list stays where it is.
                    for (int i = 0; i < poll.getPoll_choices().size(); i++) {
                        if (poll.getPoll_choices().get(i).isConfirmedMode()) {
                            this.trending_all_recycler_view_radio.smoothScrollToPosition(i);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * All clickable children share this handler, and the listener tells them apart by the view
     * passed in. Clicks are dropped when no listener was given.
     */
    @Override
    public void onClick(View v) {
        if (this.listener != null) {
            this.listener.onToggleClick(v, getAdapterPosition());
        }
    }
}
