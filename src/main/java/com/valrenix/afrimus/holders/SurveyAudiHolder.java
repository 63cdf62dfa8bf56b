/*
 * Displays one audio survey poll as a RecyclerView row. The constructor looks up every child view
 * once, and bind(Poll, int) resets and fills them from a Poll each time the row is reused. Every
 * click on the author, image, card, counters, close and delete views goes to onClick, which passes
 * the tapped view and the row's current adapter position to the OnToggleClickListener given at
 * construction. When voting is over, bind gives the poll's choices to a checkbox adapter if the
 * user has voted, or to a song adapter if not. Delete visibility is read from the user stored by
 * DBHelper, so it changes with whoever is signed in. bind must run before any click can be
 * reported, because all listeners are attached there.
 */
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.ViewType;
import com.valrenix.afrimus.adapters.SurveyCheckBoxRecyclerAdapter;
import com.valrenix.afrimus.adapters.SurveySongRecyclerAdapter;
import com.valrenix.afrimus.behaviours.LinkTouchMovementMethod;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.models.User;

/**
 * Implementing ViewType lets bind compare getSurvey_type() with its TYPE_SURVEY_* constants
 * without qualification.
 */
public class SurveyAudiHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ViewType {

    /**
     * Each view field is filled once in the constructor and reused by every bind, which overwrites
     * its state rather than looking it up again.
     */
    private NetworkImageView csc_avatar;
    private CustomText csc_username;
    private CustomText csc_create_date;
    private CustomText csc_end_date;
    private CustomText csc_question;
    private RecyclerView trending_all_recycler_view_radio;
    private RelativeLayout layout_summary;
    private NetworkImageView image_yes_no;
    private CustomText csc_total_vote_cast;
    private CustomText csc_duration_vote;
    private CustomText csc_liked;
    private CustomText csc_comments;
    private CustomText csc_shared;
    private CustomText text_survey;
    private Button csc_button_no;
    private Button csc_button_yes;


    private ImageView csp_close;
    private RelativeLayout container_voting;

    private LinearLayout shared_container;
    private NetworkImageView csc_share_avatar;
    private CustomText csc_share_username;
    private CustomText csc_shared_at;
    private CustomText csc_delete;
    private CustomText csc_shared_text;
    private NetworkImageView csp_image;
    private ProgressBar song_progress;
    private RelativeLayout trending_recycler_container;
    private CardView card_view;

    /**
     * context supplies colors, plural strings and spannables and is handed to the child adapters.
     * imageLoader is shared by every NetworkImageView here and by those adapters. listener may be
     * null, which onClick checks.
     */
    private Context context;
    private ImageLoader imageLoader;
    private OnToggleClickListener listener;

    /**
     * The same listener reference receives this holder's own clicks and is set on the song
     * adapter, so taps on a choice and on the row go to one handler.
     */
    public SurveyAudiHolder(View v, Context context, ImageLoader imageLoader, OnToggleClickListener onToggleClickListener) {
        super(v);
        this.imageLoader = imageLoader;
        this.context = context;
        this.listener = onToggleClickListener;

        // Each cast must match the layout's view type or the constructor throws
        // ClassCastException. An id missing from the layout leaves its field null, and bind would
        // then fail with a NullPointerException.
        csc_avatar = (NetworkImageView) v.findViewById(R.id.csc_avatar);
        csc_username = (CustomText) v.findViewById(R.id.csc_username);
        csc_create_date = (CustomText) v.findViewById(R.id.csc_create_date);
        csc_end_date = (CustomText) v.findViewById(R.id.csc_end_date);
        csc_question = (CustomText) v.findViewById(R.id.csc_question);
        trending_all_recycler_view_radio = (RecyclerView) v.findViewById(R.id.trending_all_recycler_view_radio);
        layout_summary = (RelativeLayout) v.findViewById(R.id.layout_summary);
        image_yes_no = (NetworkImageView) v.findViewById(R.id.image_yes_no);
        csc_total_vote_cast = (CustomText) v.findViewById(R.id.csc_total_vote_cast);
        csc_duration_vote = (CustomText) v.findViewById(R.id.csc_duration_vote);
        csc_liked = (CustomText) v.findViewById(R.id.csc_liked);
        csc_comments = (CustomText) v.findViewById(R.id.csc_comments);
        csc_shared = (CustomText) v.findViewById(R.id.csc_shared);
        text_survey = (CustomText) v.findViewById(R.id.text_survey);
        csc_button_no = (Button) v.findViewById(R.id.csc_button_no);
        csc_button_yes = (Button) v.findViewById(R.id.csc_button_yes);
        csp_close = (ImageView) v.findViewById(R.id.csp_close);
        container_voting = (RelativeLayout) v.findViewById(R.id.container_voting);
        shared_container = (LinearLayout) v.findViewById(R.id.shared_container);
        csc_share_avatar = (NetworkImageView) v.findViewById(R.id.csc_share_avatar);
        csc_share_username = (CustomText) v.findViewById(R.id.csc_share_username);
        csc_shared_at = (CustomText) v.findViewById(R.id.csc_shared_at);
        csc_delete = (CustomText) v.findViewById(R.id.csc_delete);
        csc_shared_text = (CustomText) v.findViewById(R.id.csc_shared_text);
        csp_image = (NetworkImageView) v.findViewById(R.id.csp_image);
        song_progress = (ProgressBar) v.findViewById(R.id.song_progress);
        trending_recycler_container = (RelativeLayout) v.findViewById(R.id.trending_recycler_container);
        card_view = (CardView) v.findViewById(R.id.card_view);
    }

    /**
     * Every view's state is set again on each call, because the row may still show the previous
     * poll. A poll without an author shows no avatar, name or delete button. The choice adapters
     * get this row, so their clicks too report its live adapter position.
     */
    public void bind(Poll poll, int position) {
        User user = DBHelper.getUser();
        // Delete is shown only when the stored user's id matches the poll author's id, so not when
        // either is null.
        csc_delete.setVisibility(user != null && poll.getAuthor() != null && user.getId() == poll.getAuthor().getId() ? View.VISIBLE : View.GONE);

        // The listeners are attached on every bind, and setting the same listener again has no
        // further effect.
        csc_share_username.setOnClickListener(this);
        csc_share_avatar.setOnClickListener(this);
        csc_avatar.setOnClickListener(this);
        csp_image.setOnClickListener(this);
        csc_username.setOnClickListener(this);

        // The default background is restored here because the voted branch below replaces it with
        // plain white, and a recycled row would otherwise keep that.
        trending_recycler_container.setBackgroundResource(R.drawable.audio_check_background);

        // All three optional sections start hidden. Only the branches below show them again, so a
        // row never keeps a section from the poll it showed before.
        shared_container.setVisibility(View.GONE);
        container_voting.setVisibility(View.GONE);
        layout_summary.setVisibility(View.GONE);

        // A sponsored poll shows the close button and hides the avatar, name and creation date,
        // and its end-date line shows a count instead of a date.
        csp_close.setVisibility(poll.getIs_sponsored() ? View.VISIBLE : View.GONE);


        csc_avatar.setVisibility(poll.getIs_sponsored() ? View.GONE : View.VISIBLE);
        csc_username.setVisibility(poll.getIs_sponsored() ? View.GONE : View.VISIBLE);
        csc_create_date.setVisibility(poll.getIs_sponsored() ? View.GONE : View.VISIBLE);


        // Polls with a link make the whole card clickable and use the plain spannable. Otherwise
        // the card's listener is cleared so a recycled row stops taking card taps, and links
        // inside the question are made tappable through LinkTouchMovementMethod.
        if (poll.getHas_link()) {

            csc_question.setText(CommonFuncs.generateSpannable(poll.getQuestion(),
                    ContextCompat.getColor(context, R.color.colorBlueRadio)
            ));
            card_view.setOnClickListener(this);
        } else {
            card_view.setOnClickListener(null);
            csc_question.setText(CommonFuncs.generateUrlSpannable(context, poll.getQuestion(),
                            ContextCompat.getColor(context, R.color.colorQuestion),
                            0,
                            ContextCompat.getColor(context, R.color.colorBlueRadio),
                            0
                    )
            );

            csc_question.setMovementMethod(new LinkTouchMovementMethod());
        }

        // The avatar loads only for a thumbnail that is not blank after trimming. Passing an empty
        // URL makes Volley's NetworkImageView cancel any pending request and show the default
        // image, so a recycled row drops the previous author's picture.
        if (poll.getAuthor() != null && poll.getAuthor().getAvatar_thumb() != null && !poll.getAuthor().getAvatar_thumb().trim().isEmpty()) {
            csc_avatar.setDefaultImageResId(R.drawable.no_profile);
            csc_avatar.setErrorImageResId(R.drawable.no_profile);
            csc_avatar.setImageUrl(poll.getAuthor().getAvatar_thumb(), imageLoader);
        } else {
            csc_avatar.setDefaultImageResId(R.drawable.no_profile);
            csc_avatar.setErrorImageResId(R.drawable.no_profile);
            csc_avatar.setImageUrl("", imageLoader);
        }

        // This check does not trim, so a value made only of spaces is passed to the loader as a
        // URL and falls back to the error image.
        if (poll.getImage() != null && !poll.getImage().isEmpty()) {
            csp_image.setDefaultImageResId(R.drawable.no_image);
            csp_image.setErrorImageResId(R.drawable.no_image);
            csp_image.setImageUrl(poll.getImage(), imageLoader);
        } else {
            csp_image.setDefaultImageResId(R.drawable.no_image);
            csp_image.setErrorImageResId(R.drawable.no_image);
            csp_image.setImageUrl("", imageLoader);
        }

        // Progress comes from the value stored on the Poll, so a row that scrolls back into view
        // shows how far playback had reached.
        song_progress.setProgress(poll.getAudioProgress());

        // Non-shared polls skip this block, so the shared section stays hidden from the reset
        // above. A null shared comment hides and clears the comment text. A null shared author
        // gets the placeholder avatar and an empty name.
        if (poll.getIs_shared()) {
            shared_container.setVisibility(View.VISIBLE);
            csc_shared_text.setVisibility(poll.getShared_comment() != null ? View.VISIBLE : View.GONE);
            if (poll.getShared_author() != null) {
                if (poll.getShared_author().getAvatar_thumb() != null && !poll.getShared_author().getAvatar_thumb().trim().isEmpty()) {
                    csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                    csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                    csc_share_avatar.setImageUrl(poll.getShared_author().getAvatar_thumb(), imageLoader);
                } else {
                    csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                    csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                    csc_share_avatar.setImageUrl("", imageLoader);
                }
                // For example, a username of sam is shown as @sam.
                csc_share_username.setText(String.format("@%s", poll.getShared_author().getUsername()));
            } else {
                csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                csc_share_avatar.setImageUrl("", imageLoader);
                csc_share_username.setText("");
            }
            csc_shared_at.setText(poll.getShared_date());
            if (poll.getShared_comment() != null) {
                csc_shared_text.setText(CommonFuncs.generateUrlSpannable(context, poll.getShared_comment(),
                                ContextCompat.getColor(context, R.color.grey),
                                0,
                                ContextCompat.getColor(context, R.color.colorBlueRadio),
                                0
                        )
                );

                csc_shared_text.setMovementMethod(new LinkTouchMovementMethod());
            } else {
                csc_shared_text.setText("");
            }
        }

        // Without an author the name is cleared rather than left from the previous poll.
        csc_username.setText(poll.getAuthor() != null ? String.format("@%s", poll.getAuthor().getUsername()) : "");
        csc_create_date.setText(poll.getElapsed_time());
        // A sponsored poll picks the plural form from its total votes, so with the English
        // quantity rules 1 selects the "one" string and 5 selects "other". A non-sponsored poll
        // shows the expiry date, or an empty string when it is null.
        csc_end_date.setText(poll.getIs_sponsored() ? context.getResources().getQuantityString(R.plurals.total_sponsored, poll.getTotal_votes(),
                poll.getTotal_votes()) : poll.getExpiry_date() != null ? poll.getExpiry_date() : "");


        // The heart icon is red only when the current user has liked the poll.
        csc_liked.setText(String.format("%s", poll.getNum_of_likes()));
        csc_liked.setCompoundDrawablesWithIntrinsicBounds(poll.getHas_liked() ? R.drawable.ic_heart_red : R.drawable.ic_heart, 0, 0, 0);
        csc_comments.setText(String.format("%s", poll.getNum_of_comments()));

        csc_shared.setOnClickListener(this);
        csc_liked.setOnClickListener(this);
        csc_comments.setOnClickListener(this);
        csp_close.setOnClickListener(this);
        csc_delete.setOnClickListener(this);


        layout_summary.setVisibility(View.GONE);

        // A new vertical LinearLayoutManager is attached on each bind, replacing any earlier one.
        trending_all_recycler_view_radio.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // During voting only the voting container is shown. Otherwise the summary shows the vote
        // total and the choice list gets a new adapter.
        if (poll.isVoting()) {
            container_voting.setVisibility(View.VISIBLE);
        } else {
            layout_summary.setVisibility(View.VISIBLE);
            csc_total_vote_cast.setText(context.getResources().getQuantityString(R.plurals.total_vote_cast, poll.getTotal_votes(),
                    poll.getTotal_votes()));

            // The duration string is formatted with an empty argument, so only its fixed text
            // appears.
            csc_duration_vote.setText(context.getResources().getString(R.string.poll_duration, ""));

            // For progress-image results, exactly two choices give blue text_survey with red text,
            // and any other count gives pink with white. getPoll_choices() must not be null here.
            if (poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS_IMAGE) {
                if (poll.getPoll_choices().size() == 2) {
                    text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlueRadio));
                    text_survey.setTextColor(ContextCompat.getColor(context, R.color.song_red));
                } else {
                    text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
                    text_survey.setTextColor(ContextCompat.getColor(context, R.color.white));
                }
            }

            if (poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS) {
                text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
                text_survey.setTextColor(ContextCompat.getColor(context, R.color.white));
            }


            // A poll the user has voted on shows results in the checkbox adapter, which also
            // receives the survey type and the Poll, on a white background. A poll not yet voted
            // on shows the song adapter, wired to the shared listener.
            if (poll.getHas_voted()) {
                trending_recycler_container.setBackgroundColor(ContextCompat.getColor(context, R.color.white));
                SurveyCheckBoxRecyclerAdapter surveyRecyclerAdapter = new SurveyCheckBoxRecyclerAdapter(context, poll.getPoll_choices(), poll.getSurvey_type(), this, poll, imageLoader);
                trending_all_recycler_view_radio.setAdapter(surveyRecyclerAdapter);
            } else {
                SurveySongRecyclerAdapter surveyRecyclerAdapter = new SurveySongRecyclerAdapter(context, poll.getPoll_choices(), this, imageLoader);
                surveyRecyclerAdapter.setOnToggleClickListener(listener);
                trending_all_recycler_view_radio.setAdapter(surveyRecyclerAdapter);
            }
        }

    }

    /**
     * getAdapterPosition() is RecyclerView.NO_POSITION (-1) while the row is being removed or a
     * layout is pending, and that value is passed on unchanged. A null listener means the click is
     * ignored.
     */
    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onToggleClick(v, getAdapterPosition());
        }
    }


}
