/*
 * Shows a poll in a bottom sheet with a message box and hands the message to a share listener. The
 * dialog, its views and the send button handler are built once, by init on the first show call,
 * and reused for later polls. Each show refills the header through populateSheet, which resets
 * visibility and text, clears the message and focuses the box. Pressing the button shares
 * whichever poll was shown last and dismisses the sheet.
 */
package com.valrenix.afrimus.custom_views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.PollType;
import com.valrenix.afrimus.Utilities.ViewType;
import com.valrenix.afrimus.interfaces.OnPollShareListener;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.network.VolleySingleton;

/**
 * The survey type constants compared in populateSheet come from ViewType.
 */
public class BottomSheetShare implements ViewType {

    /**
     * Null until the first show; that null check keeps init to a single run.
     */
    private BottomSheetDialog bottomSheetDialogView = null;

    NetworkImageView csc_avatar;
    CustomText csc_username;
    CustomText csc_create_date;
    CustomText csc_end_date;
    CustomText csc_question;
    CustomText csc_liked;
    CustomText csc_comments;
    CustomText csc_shared;
    CustomText text_survey;
    CustomEdit comment_text;
    Button btn_comment;
    /**
     * Set by every populateSheet call. The button handler reads it at click time, so the poll
     * shown most recently is the one shared.
     */
    Poll poll;

    Context context;
    VolleySingleton volleySingleton;
    ImageLoader imageLoader;
    RequestQueue requestQueue;
    OnPollShareListener listener;
    LayoutInflater inflater;


    public BottomSheetShare(Context context, OnPollShareListener listener) {
        this.context = context;
        volleySingleton = VolleySingleton.getInstance();
        imageLoader = volleySingleton.getImageLoader();
        requestQueue = volleySingleton.getRequestQueue();
        this.listener = listener;
    }

    /**
     * Creates the dialog from the share layout and installs the button handler here, once, rather
     * than on each show.
     */
    private void init(Poll poll) {
        bottomSheetDialogView = new BottomSheetDialog(context);
        this.poll = poll;
        inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.bottom_sheet_share, null);

        csc_avatar = (NetworkImageView) v.findViewById(R.id.csc_avatar);
        csc_username = (CustomText) v.findViewById(R.id.csc_username);
        csc_create_date = (CustomText) v.findViewById(R.id.csc_create_date);
        csc_end_date = (CustomText) v.findViewById(R.id.csc_end_date);
        csc_question = (CustomText) v.findViewById(R.id.csc_question);
        csc_liked = (CustomText) v.findViewById(R.id.csc_liked);
        csc_comments = (CustomText) v.findViewById(R.id.csc_comments);
        csc_shared = (CustomText) v.findViewById(R.id.csc_shared);
        text_survey = (CustomText) v.findViewById(R.id.text_survey);
        comment_text = (CustomEdit) v.findViewById(R.id.comment_text);
        btn_comment = (Button) v.findViewById(R.id.btn_comment);

        bottomSheetDialogView.setContentView(v);
        bottomSheetDialogView.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // design_bottom_sheet is the design library's container id; expanding it on every
                // show keeps the sheet from opening half-way.
                BottomSheetBehavior.from((FrameLayout) bottomSheetDialogView.findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        btn_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // With no listener, the click does nothing and the sheet stays open; an empty
                // message is still shared.
                if (listener != null){
                    listener.onShare(BottomSheetShare.this.poll,comment_text.getText().toString());
                    bottomSheetDialogView.dismiss();
                }
            }
        });
    }


    /**
     * init must run before populateSheet, which needs its views, and the dialog is shown only
     * after the header is filled.
     */
    public void show(Poll poll) {
        if (bottomSheetDialogView == null)
            init(poll);
        populateSheet(poll);
        bottomSheetDialogView.show();
    }

    /**
     * The badge text and colour follow the poll type, and survey colours follow survey type and
     * choice count. A sponsored survey turns red, hides the author and date, and shows the vote
     * total.
     */
    public void populateSheet(Poll poll) {
        this.poll = poll;

        // Reset because a sponsored poll shown earlier on these reused views left them GONE.
        csc_avatar.setVisibility(View.VISIBLE);
        csc_username.setVisibility(View.VISIBLE);
        csc_create_date.setVisibility(View.VISIBLE);
        csc_end_date.setVisibility(View.VISIBLE);
        // Fixed text, replaced only for sponsored surveys.
        csc_end_date.setText("3 hrs to close");

        if (poll.getPoll_type().equals(PollType.SURVEY.toString())) {
            text_survey.setText(context.getString(R.string.survey));
            if (poll.getSurvey_type() == TYPE_SURVEY_IMAGE) {
                // Example: an image survey with 2 choices gets colorBlueRadio, and any other
                // choice count gets colorPink.
                if (poll.getPoll_choices().size() == 2)
                    text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlueRadio));
                else
                    text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
            }
            if (poll.getSurvey_type() == TYPE_SURVEY_CHECK)
                text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
            if (poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS_IMAGE || poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS) {
                if (poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS_IMAGE)
                    if (poll.getPoll_choices().size() == 2)
                        text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlueRadio));
                    else
                        text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
                if (poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS)
                    text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
            }
            if (poll.getIs_sponsored()) {
                text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTimelineRed));
                csc_avatar.setVisibility(View.GONE);
                csc_username.setVisibility(View.GONE);
                csc_create_date.setVisibility(View.GONE);
                // The vote total both selects the plural form and fills its format argument.
                csc_end_date.setText(context.getResources().getQuantityString(R.plurals.total_sponsored, poll.getTotal_votes(), poll.getTotal_votes()));
            }
        }
        if (poll.getPoll_type().equals(PollType.RATINGS.toString())) {
            text_survey.setBackgroundResource(R.drawable.rating_text_bg);
            text_survey.setText(context.getString(R.string.rating));
        }
        if (poll.getPoll_type().equals(PollType.POLL.toString())) {
            text_survey.setText(context.getString(R.string.poll));
            text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
        }
        if (poll.getPoll_type().equals(PollType.EVENT.toString())) {
            text_survey.setText(context.getString(R.string.event));
            text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
        }
        csc_question.setText(poll.getQuestion());
        // A null or blank avatar URL gets only the placeholder, with no image request; the
        // previous poll's image is dropped.
        if (poll.getAuthor().getAvatar_thumb() != null && !poll.getAuthor().getAvatar_thumb().trim().isEmpty()) {
            csc_avatar.setDefaultImageResId(R.drawable.no_profile);
            csc_avatar.setErrorImageResId(R.drawable.no_profile);
            csc_avatar.setImageUrl(poll.getAuthor().getAvatar_thumb(), imageLoader);
        } else {
            csc_avatar.setDefaultImageResId(R.drawable.no_profile);
            csc_avatar.setImageUrl("", imageLoader);
        }
        csc_username.setText(String.format("@%s", poll.getAuthor().getUsername()));
        csc_create_date.setText(poll.getElapsed_time());
        csc_shared.setText(String.format("%s",(poll.getNum_of_shares())));
        csc_liked.setText(String.format("%s",poll.getNum_of_likes()));
        csc_comments.setText(String.format("%s",poll.getNum_of_comments()));
        // Focus goes to the message box, emptied of the previous poll's message, after the header
        // is filled.
        comment_text.setText("");
        comment_text.requestFocus();
    }

}
