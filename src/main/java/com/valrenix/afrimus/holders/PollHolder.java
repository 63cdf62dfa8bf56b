/*
 * Renders one Poll as a feed card inside a RecyclerView and reports taps on its controls. The
 * constructor looks up every child view once. bind, which runs each time the row is reused, first
 * hides the optional sections and then shows only the parts this poll needs. Yes/no polls get two
 * buttons tagged with choice indexes. Other survey types list their choices through a
 * SurveyCheckBoxRecyclerAdapter. Every clickable child, and that adapter, share one
 * OnToggleClickListener. onClick passes it the tapped view and the row's adapter position, so the
 * listener tells controls apart by view identity.
 */
package com.valrenix.afrimus.holders;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PollType;
import com.valrenix.afrimus.Utilities.ViewType;
import com.valrenix.afrimus.adapters.SurveyCheckBoxRecyclerAdapter;
import com.valrenix.afrimus.behaviours.LinkTouchMovementMethod;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.models.User;

/**
 * Implementing ViewType is what lets bind use the TYPE_SURVEY_* constants without a prefix, since
 * this class declares none of them.
 */
public class PollHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ViewType{

    /**
     * May be null; onClick checks it before forwarding, so a holder built without a listener just
     * ignores taps.
     */
    private OnToggleClickListener listener;

    private Context context;
    /**
     * One loader is handed to every NetworkImageView in the row, so all avatar and poll images go
     * through the same request queue and cache.
     */
    private ImageLoader imageLoader;

    private CardView card_view;
    private NetworkImageView image_poll;
    private NetworkImageView csc_avatar;
    private CustomText csc_username;
    private CustomText csc_create_date;
    private CustomText csc_end_date;
    private CustomText csc_question;
    private RecyclerView poll_recycler_view_result;
    private FrameLayout container_image_yes_no;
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
    private CustomText csc_shared_text;

    private CustomText csc_delete;

    private FrameLayout question_container;

    private ImageView img_preview;
    private ImageView img_preview_yn;

    /**
     * All findViewById lookups happen here once, so bind can run on each rebind without searching
     * the tree. If the inflated layout lacks an id, the field stays null and bind fails on first
     * use. If a view has a different class, the cast throws at once.
     */
    public PollHolder(View view, Context context, ImageLoader imageLoader, OnToggleClickListener listener) {
        super(view);
        this.imageLoader = imageLoader;
        this.context = context;
        this.listener = listener;

        card_view = (CardView) view.findViewById(R.id.card_view);
        image_poll = (NetworkImageView) view.findViewById(R.id.image_poll);
        csc_avatar = (NetworkImageView) view.findViewById(R.id.csc_avatar);
        csc_username = (CustomText) view.findViewById(R.id.csc_username);
        csc_create_date = (CustomText) view.findViewById(R.id.csc_create_date);
        csc_end_date = (CustomText) view.findViewById(R.id.csc_end_date);
        csc_question = (CustomText) view.findViewById(R.id.csc_question);
        poll_recycler_view_result = (RecyclerView) view.findViewById(R.id.poll_recycler_view_result);
        container_image_yes_no = (FrameLayout) view.findViewById(R.id.container_image_yes_no);
        layout_summary = (RelativeLayout) view.findViewById(R.id.layout_summary);
        image_yes_no = (NetworkImageView) view.findViewById(R.id.image_yes_no);
        csc_total_vote_cast = (CustomText) view.findViewById(R.id.csc_total_vote_cast);
        csc_duration_vote = (CustomText) view.findViewById(R.id.csc_duration_vote);
        csc_liked = (CustomText) view.findViewById(R.id.csc_liked);
        csc_comments = (CustomText) view.findViewById(R.id.csc_comments);
        csc_shared = (CustomText) view.findViewById(R.id.csc_shared);
        text_survey = (CustomText) view.findViewById(R.id.text_survey);
        csc_button_no = (Button) view.findViewById(R.id.csc_button_no);
        csc_button_yes = (Button) view.findViewById(R.id.csc_button_yes);
        csp_close = (ImageView) view.findViewById(R.id.csp_close);
        container_voting = (RelativeLayout) view.findViewById(R.id.container_voting);
        shared_container = (LinearLayout) view.findViewById(R.id.shared_container);
        csc_share_avatar = (NetworkImageView) view.findViewById(R.id.csc_share_avatar);
        csc_share_username = (CustomText) view.findViewById(R.id.csc_share_username);
        csc_shared_at = (CustomText) view.findViewById(R.id.csc_shared_at);
        csc_shared_text = (CustomText) view.findViewById(R.id.csc_shared_text);
        csc_delete = (CustomText) view.findViewById(R.id.csc_delete);
        question_container = (FrameLayout) view.findViewById(R.id.b_question_container);

        img_preview = (ImageView) view.findViewById(R.id.img_preview);
        img_preview_yn = (ImageView) view.findViewById(R.id.img_preview_yn);
    }

    /**
     * Expects a non-null poll whose getPoll_type() is non-null, because the last block trims it
     * unconditionally. It sets visibility, text, images and listeners from the poll's flags in a
     * fixed order. Later steps may override earlier ones, such as the layout manager and the
     * survey label colour.
     */
    public void bind(final Poll poll, final int position){
        // The delete label shows only when a user is stored, the poll has an author and their ids
        // match.
        User user = DBHelper.getUser();
        csc_delete.setVisibility(user != null && poll.getAuthor() != null && user.getId() == poll.getAuthor().getId() ? View.VISIBLE : View.GONE);


        // The same listener object is attached to every control. Setting it again on each bind
        // does no harm, and the view passed to onClick is what separates one control from another.
        csc_share_username.setOnClickListener(this);
        csc_share_avatar.setOnClickListener(this);
        csc_avatar.setOnClickListener(this);
        csc_username.setOnClickListener(this);
        image_yes_no.setOnClickListener(this);
        // A recycled holder still carries the previous poll's state, so these sections are hidden
        // first and shown again only by the branches that need them.
        shared_container.setVisibility(View.GONE);
        container_voting.setVisibility(View.GONE);
        layout_summary.setVisibility(View.GONE);


        // Sponsored polls swap the author header (avatar, name, creation time) for a close icon.
        csp_close.setVisibility(poll.getIs_sponsored() ? View.VISIBLE : View.GONE);
        csc_avatar.setVisibility(poll.getIs_sponsored() ? View.GONE : View.VISIBLE);
        csc_username.setVisibility(poll.getIs_sponsored() ? View.GONE : View.VISIBLE);
        csc_create_date.setVisibility(poll.getIs_sponsored() ? View.GONE : View.VISIBLE);

        // When the poll has a link, the whole card becomes clickable. Otherwise the card's click
        // is cleared and URLs in the question become tappable spans through
        // LinkTouchMovementMethod.
        if(poll.getHas_link()){
            csc_question.setText(CommonFuncs.generateSpannable(poll.getQuestion(), ContextCompat.getColor(context, R.color.colorBlueRadio)));
            card_view.setOnClickListener(this);
        }else {
            card_view.setOnClickListener(null);
            csc_question.setText(CommonFuncs.generateUrlSpannable(context,
                                                                    poll.getQuestion(),
                                                                    ContextCompat.getColor(context, R.color.colorQuestion),
                                                                    0,
                                                                    ContextCompat.getColor(context, R.color.colorBlueRadio),
                                                                    0));
            csc_question.setMovementMethod(new LinkTouchMovementMethod());
        }

        // The avatar URL must be non-null and non-blank. An empty URL makes Volley's
        // NetworkImageView drop any pending load and show the default drawable, so a reused row
        // never keeps the last author's picture.
        if(poll.getAuthor() != null && poll.getAuthor().getAvatar_thumb() != null && !poll.getAuthor().getAvatar_thumb().trim().isEmpty()){
            csc_avatar.setDefaultImageResId(R.drawable.no_profile);
            csc_avatar.setErrorImageResId(R.drawable.no_profile);
            csc_avatar.setImageUrl(poll.getAuthor().getAvatar_thumb(), imageLoader);
        }else{
            csc_avatar.setDefaultImageResId(R.drawable.no_profile);
            csc_avatar.setErrorImageResId(R.drawable.no_profile);
            csc_avatar.setImageUrl("", imageLoader);
        }


        // The shared header appears only for shared polls; otherwise it stays hidden from the
        // reset above.
        if(poll.getIs_shared()){
            shared_container.setVisibility(View.VISIBLE);
            // Only a null comment hides this text. An empty string still leaves the view visible
            // but blank.
            csc_shared_text.setVisibility(poll.getShared_comment() != null ? View.VISIBLE : View.GONE);
            if(poll.getShared_author() != null){
                if(poll.getShared_author().getAvatar_thumb() != null && !poll.getShared_author().getAvatar_thumb().trim().isEmpty()){
                    csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                    csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                    csc_share_avatar.setImageUrl(poll.getShared_author().getAvatar_thumb(), imageLoader);
                }else{
                    csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                    csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                    csc_share_avatar.setImageUrl("", imageLoader);
                }

                // The username is prefixed with an at sign, so a username of user1 shows as
                // @user1.
                csc_share_username.setText(String.format("@%s", poll.getShared_author().getUsername()));
            }else{
                // With no sharer, the avatar and name are reset explicitly so nothing from the
                // previous row remains.
                csc_share_avatar.setDefaultImageResId(R.drawable.no_profile);
                csc_share_avatar.setErrorImageResId(R.drawable.no_profile);
                csc_share_avatar.setImageUrl("", imageLoader);
                csc_share_username.setText("");
            }
            csc_shared_at.setText(poll.getShared_date());
            if(poll.getShared_comment() != null){
                csc_shared_text.setText(CommonFuncs.generateUrlSpannable( context,
                        poll.getShared_comment(),
                        ContextCompat.getColor(context, R.color.colorBlueRadio),
                        0,
                        ContextCompat.getColor(context, R.color.colorTimelineRed),
                        0));
                csc_shared_text.setMovementMethod(new LinkTouchMovementMethod());
            }else{
                csc_shared_text.setText("");
            }
        }

        csc_username.setText(poll.getAuthor() != null ? String.format("@%s", poll.getAuthor().getUsername()) : "");
        csc_create_date.setText(poll.getElapsed_time());
        // Sponsored polls show a plural string picked by total votes: 1 selects the singular form
        // and 5 the plural, with the count filled in. Other polls show the expiry date, or nothing
        // when it is null.
        csc_end_date.setText(poll.getIs_sponsored()
                                ? context.getResources().getQuantityString(R.plurals.total_sponsored, poll.getTotal_votes(), poll.getTotal_votes())
                                :(poll.getExpiry_date() != null ? poll.getExpiry_date() : ""));

        // Formatting with %s gives a String, so a numeric count can't be taken by setText as a
        // string resource id.
        csc_liked.setText(String.format("%s", poll.getNum_of_likes()));
        // A filled red heart marks a poll the current user has already liked.
        csc_liked.setCompoundDrawablesWithIntrinsicBounds(poll.getHas_liked() ? R.drawable.ic_heart_red : R.drawable.ic_heart, 0, 0, 0);
        csc_comments.setText(String.format("%s", poll.getNum_of_comments()));

        csc_shared.setOnClickListener(this);
        csc_liked.setOnClickListener(this);
        csc_comments.setOnClickListener(this);
        csp_close.setOnClickListener(this);
        csc_delete.setOnClickListener(this);

        // Before the survey-specific branches run, the question colour is reset and all image and
        // result areas are hidden.
        csc_question.setTextColor(ContextCompat.getColor(context, R.color.colorQuestion));
        container_image_yes_no.setVisibility(View.GONE);
        layout_summary.setVisibility(View.GONE);
        poll_recycler_view_result.setVisibility(View.GONE);
        image_poll.setVisibility(View.GONE);

        img_preview.setVisibility(View.GONE);
        img_preview_yn.setVisibility(View.GONE);

        // survey type 2: yes/no poll
        if(poll.getSurvey_type() == TYPE_SURVEY_YES_NO){
            // While voting is in progress, only the voting container shows. The yes/no image and
            // buttons are set up only after that.
            if(poll.isVoting()){
                container_voting.setVisibility(View.VISIBLE);
            }else{
                container_voting.setVisibility(View.GONE);
                container_image_yes_no.setVisibility(View.VISIBLE);

                // Yes/no polls show their image in a separate container, so the question needs no
                // tinted overlay.
                question_container.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent));

                if(poll.getImage() != null && !poll.getImage().trim().isEmpty()){

                    image_yes_no.setDefaultImageResId(R.drawable.no_image);
                    image_yes_no.setErrorImageResId(R.drawable.no_image);
                    image_yes_no.setImageUrl(poll.getImage(), imageLoader);

                    img_preview_yn.setVisibility(View.VISIBLE);
                    img_preview_yn.setOnClickListener(this);
                }else{
                    image_yes_no.setDefaultImageResId(R.drawable.no_image);
                    image_yes_no.setErrorImageResId(R.drawable.no_image);
                    image_yes_no.setImageUrl("", imageLoader);
                }

                // tags hold the index of the matching choice
                if(poll.getPoll_choices().get(0).getChoice_text().trim().toLowerCase().equals("yes")){
                    csc_button_yes.setTag(0);
                    csc_button_no.setTag(1);
                }else{
                    csc_button_yes.setTag(1);
                    csc_button_no.setTag(0);
                }

                csc_button_yes.setOnClickListener(this);
                csc_button_no.setOnClickListener(this);

            }
        }else{

            // A non-blank image is shown behind the question. The text turns white over a
            // translucent grey background, and a preview icon becomes clickable.
            if(poll.getImage() != null && !poll.getImage().trim().isEmpty()){
                image_poll.setVisibility(View.VISIBLE);
                img_preview.setVisibility(View.VISIBLE);
                csc_question.setTextColor(ContextCompat.getColor(context, R.color.colorPureWhite));
                image_poll.setDefaultImageResId(R.drawable.no_image);
                image_poll.setErrorImageResId(R.drawable.no_image);
                image_poll.setImageUrl(poll.getImage(), imageLoader);

                question_container.setBackgroundColor(ContextCompat.getColor(context, R.color.grey_transapent));

                img_preview.setOnClickListener(this);
            }else{
                // With no image, the loader is still given an empty URL, which clears any picture
                // left from a reused row.
                image_poll.setDefaultImageResId(R.drawable.no_image);
                image_poll.setErrorImageResId(R.drawable.no_image);
                image_poll.setImageUrl("", imageLoader);

                question_container.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTransparent));
            }

            // For sponsored polls, getCategory() must be non-null, since its name replaces the
            // generic poll label.
            text_survey.setText(poll.getIs_sponsored() ? poll.getCategory().getName() : context.getResources().getString(R.string.poll));

            // Image surveys with exactly two choices get a blue label; any other count gets pink.
            if(poll.getSurvey_type() == TYPE_SURVEY_IMAGE){
                if(poll.getPoll_choices().size() == 2){
                    text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlueRadio));
                }else{
                    text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
                }


            }
            if(poll.getSurvey_type() == TYPE_SURVEY_CHECK){
                text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
            }
            // The choice list appears only when voting is not in progress; otherwise just the
            // voting container shows.
            if(poll.isVoting()){
                container_voting.setVisibility(View.VISIBLE);
            }else{
                container_voting.setVisibility(View.GONE);
                poll_recycler_view_result.setVisibility(View.VISIBLE);
                // The layout manager may be replaced up to three times, and the last call wins.
                // For an image survey not yet voted on, the chain ends horizontal. Once voted, the
                // line in the has-voted block switches it back to vertical.
                poll_recycler_view_result.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                // The row and listener go to the adapter, so a choice toggle reports which poll
                // it belongs to.
                SurveyCheckBoxRecyclerAdapter pollChoiceAdapter = new SurveyCheckBoxRecyclerAdapter(context, poll.getPoll_choices(), poll.getSurvey_type(), this, poll, imageLoader);
                pollChoiceAdapter.setOnToggleClickListener(listener);
                if(poll.getSurvey_type() == TYPE_SURVEY_IMAGE){
                    poll_recycler_view_result.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                }
                if(poll.getSurvey_type() == TYPE_SURVEY_CHECK){
                    poll_recycler_view_result.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                }

                // After the user has voted, the summary shows a pluralised total of votes cast.
                // The duration string gets an empty argument.
                if(poll.getHas_voted()){
                    layout_summary.setVisibility(View.VISIBLE);
                    csc_total_vote_cast.setText(context.getResources().getQuantityString(R.plurals.total_vote_cast, poll.getTotal_votes(), poll.getTotal_votes()));
                    csc_duration_vote.setText(context.getResources().getString(R.string.poll_duration, ""));
                    // These result types can recolour the label set above, using the same rule:
                    // two choices blue, otherwise pink.
                    if(poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS_IMAGE){
                        if(poll.getPoll_choices().size() == 2){
                            text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlueRadio));
                        }else{
                            text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
                        }
                    }
                    if(poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS){
                        text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
                    }
                    poll_recycler_view_result.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                }

                // The adapter is attached only after the final layout manager is chosen.
                poll_recycler_view_result.setAdapter(pollChoiceAdapter);
            }
        }

        // The poll type is trimmed and lower-cased, then compared with the enum constant's
        // toString(). A match overrides any label set earlier with the SMS poll string, in every
        // survey branch.
        if(PollType.SMS_POLL.toString().equals(poll.getPoll_type().trim().toLowerCase())){

            text_survey.setText(R.string.sms_poll);
            // Logs the label that was applied so the SMS override can be checked in debug output.
            L.d("SMS_POLL_TEXT", text_survey.getText().toString());

        }
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the row is being removed
        // or rebound, and that value reaches the listener unchanged.
        if(listener != null)
            listener.onToggleClick(v, getAdapterPosition());
    }
}
