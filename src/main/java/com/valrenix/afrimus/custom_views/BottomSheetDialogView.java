/*
 * Shows a poll in a bottom sheet, either to comment on it or to share it with a message. The
 * dialog and its views are built once, on the first show or showShare call, and reused for later
 * polls, so populateSheet resets visibility and text each time. In comment mode,
 * populateRecyclerView wires the send button and loads the poll's comments page by page. Each
 * request first appends a null footer row to the adapter, and the reply or the error removes it
 * before appending results. In share mode the comment list is hidden and the button hands the
 * typed text to the share listener.
 */
package com.valrenix.afrimus.custom_views;

import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.EndlessRecyclerViewLinearScrollListener;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PollType;
import com.valrenix.afrimus.Utilities.ViewType;
import com.valrenix.afrimus.interfaces.OnPollCommentListener;
import com.valrenix.afrimus.interfaces.OnPollShareListener;
import com.valrenix.afrimus.models.Comment;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.PollService;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * The survey type constants compared in populateSheet come from the ViewType interface.
 */
public class BottomSheetDialogView implements ViewType {

    /**
     * Null until the first show or showShare call. That null check is what makes init run only
     * once, so every later call reuses the same views.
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
    RecyclerView recyclerView;
    EndlessRecyclerViewLinearScrollListener endlessRecyclerViewScrollListener;
    /**
     * Holds the poll currently shown. The click handlers read this field when clicked, so they act
     * on the poll of the latest show call, not the one given to init.
     */
    Poll poll;

    Context context;
    VolleySingleton volleySingleton;
    ImageLoader imageLoader;
    RequestQueue requestQueue;
    /**
     * Only one of the two listeners is set, depending on the constructor. The other stays null,
     * and its button handler then does nothing.
     */
    OnPollCommentListener listener;
    OnPollShareListener shareListener;
    LayoutInflater inflater;
    BottomSheetAdapter adapter;

    public BottomSheetDialogView(Context context, OnPollCommentListener listener) {
        this.context = context;
        volleySingleton = VolleySingleton.getInstance();
        imageLoader = volleySingleton.getImageLoader();
        requestQueue = volleySingleton.getRequestQueue();
        this.listener = listener;
    }
    public BottomSheetDialogView(Context context, OnPollShareListener listener) {
        this.context = context;
        volleySingleton = VolleySingleton.getInstance();
        imageLoader = volleySingleton.getImageLoader();
        requestQueue = volleySingleton.getRequestQueue();
        this.shareListener = listener;
    }
    /**
     * Builds the dialog from the comment layout, focuses the message box, forces the soft keyboard
     * open, and arranges for the sheet to open fully expanded. The poll argument only seeds the
     * field, which populateSheet overwrites straight after.
     */
    private void init(Poll poll) {
        bottomSheetDialogView = new BottomSheetDialog(context);
        this.poll = poll;
        inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.bottom_sheet_comment, null);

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
        comment_text.requestFocus();
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard here, once per instance, because init does not run again
        // on later show calls.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        btn_comment = (Button) v.findViewById(R.id.btn_comment);

        recyclerView = (RecyclerView) v.findViewById(R.id.trending_comment_recycler_view);

        bottomSheetDialogView.setContentView(v);
        bottomSheetDialogView.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The sheet's container is found by the design library's design_bottom_sheet id.
                // Forcing STATE_EXPANDED on each show keeps a tall sheet from opening
                // half-collapsed.
                BottomSheetBehavior.from((FrameLayout) bottomSheetDialogView.findViewById(R.id.design_bottom_sheet)).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
    }

    /**
     * init must come before populateSheet, because it creates the views. populateRecyclerView then
     * installs a new adapter and requests the first page, so a previous poll's comments are
     * replaced rather than appended to.
     */
    public void show(Poll poll) {
        if (bottomSheetDialogView == null)
            init(poll);
        populateSheet(poll);
        bottomSheetDialogView.show();
        populateRecyclerView();
    }

    /**
     * Same as show but without the comment list. The button handler set here replaces any comment
     * handler left by an earlier show on this instance.
     */
    public void showShare(Poll poll) {
        if (bottomSheetDialogView == null)
            init(poll);
        populateSheet(poll);
        bottomSheetDialogView.show();
        populateShare();
    }



    private void populateShare() {
        // Hidden because the same layout holds the comment list; populateRecyclerView makes it
        // visible again.
        recyclerView.setVisibility(View.GONE);
        btn_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (shareListener != null){
                    // Unlike comment mode, an empty message is passed on too, and the sheet is
                    // dismissed only when a listener exists.
                    shareListener.onShare(poll,comment_text.getText().toString());
                    bottomSheetDialogView.dismiss();
                }
            }
        });
    }

    /**
     * Fills the header from the poll. The badge text and colour follow the poll type string, and
     * survey colours also depend on survey type and choice count. A sponsored survey then
     * overrides the colour with colorTimelineRed, hides the author and date, and shows the vote
     * total in the end-date line.
     */
    public void populateSheet(Poll poll) {
        this.poll = poll;

        // Visibility is reset first, because a sponsored poll shown earlier on the reused views
        // left these GONE.
        csc_avatar.setVisibility(View.VISIBLE);
        csc_username.setVisibility(View.VISIBLE);
        csc_create_date.setVisibility(View.VISIBLE);
        csc_end_date.setVisibility(View.VISIBLE);
        // Fixed text, replaced below only for sponsored surveys.
        csc_end_date.setText("3 hrs to close");

        if (poll.getPoll_type().equals(PollType.SURVEY.toString())) {
            text_survey.setText(context.getString(R.string.survey));
            if (poll.getSurvey_type() == TYPE_SURVEY_IMAGE) {
                // Example: an image survey with 2 choices gets colorBlueRadio, and one with 3
                // choices gets colorPink.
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
        // A null or blank avatar URL gets only the placeholder, and no image request is made; the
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
    }


    /**
     * Rebuilt on every show: a new layout manager, adapter and endless-scroll listener, then the
     * first page. Replacing the adapter field is also what lets sendRequest discard replies still
     * in flight for the previous poll.
     */
    private void populateRecyclerView() {
        btn_comment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Blank or whitespace-only comments are ignored, and the sheet stays open.
                if (comment_text.getText().toString().trim().isEmpty())
                    return;
                else if (listener != null) {
                    listener.onComment(poll,comment_text.getText().toString());
                    bottomSheetDialogView.dismiss();
                }
            }
        });

        final LinearLayoutManager layoutManager = new LinearLayoutManager(context);

        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new BottomSheetAdapter();

        recyclerView.setAdapter(adapter);


        // Later pages come from sendRequest(), which follows the stored next-page URL; the page
        // number is only logged.
        endlessRecyclerViewScrollListener = new EndlessRecyclerViewLinearScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                sendRequest();
                L.d("Load More", "Page " + page);
            }
        };


        // Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);


        // The first page URL is built from the poll id and fetched without cache, while later
        // pages are requested with caching on.
        sendRequest(String.format(PollService.URL_COMMENTS, poll.getId()), false);

    }


    /**
     * Appends the loading footer, then queues a GET. Both the reply path and the error path remove
     * exactly one trailing entry through setData, so each request must add its own footer first,
     * or setData would remove a real comment.
     */
    private void sendRequest(String url, boolean shouldCache) {

        adapter.addFooter();
        // A reply that comes after the sheet was shown for another poll is dropped.
        final BottomSheetAdapter requestAdapter = adapter;
        CustomJSONObject request = new CustomJSONObject(Request.Method.GET, url, shouldCache, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                if (requestAdapter != adapter) return;

                L.d("response Loaded: " + response.toString());
                ArrayList<Comment> listComment = PollService.getListComment(response);
                endlessRecyclerViewScrollListener.setLoaded();
                // Removes the footer and appends the page after the existing comments. For
                // example, with 10 comments plus a footer, the new rows start at position 10.
                adapter.setData(listComment);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (requestAdapter != adapter) return;
                L.ts(VolleyErrorHelper.getMessage(error, context));
                // The footer goes, and the next scroll tries the page again.
                adapter.setData(new ArrayList<Comment>());
                endlessRecyclerViewScrollListener.setFailed();
            }
        });
        // 10 second timeout and no retries, so a failure goes straight to the error handler.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        requestQueue.add(request);
    }


    /**
     * Loads the next page from PollService's shared NEXT_COMMENTS field. When that field is null
     * or the literal text null, nothing is requested and no footer is added, which ends paging.
     */
    private void sendRequest() {

        if (PollService.NEXT_COMMENTS != null && !PollService.NEXT_COMMENTS.equals("null"))
            sendRequest(PollService.NEXT_COMMENTS, true);

    }

    /**
     * Holds the comments plus, while a request is in flight, one null entry at the end that is
     * shown as a progress footer; getItemViewType tells the two apart by that null.
     */
    public class BottomSheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int TYPE_ITEM = 0;
        private final int TYPE_FOOTER = 1;
        private ArrayList<Comment> data = new ArrayList<Comment>();

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == TYPE_FOOTER) {

                View v = inflater.inflate(R.layout.list_progress, parent, false);
                return new FootHolder(v);

            } else {

                View view = inflater.inflate(R.layout.comment_row, parent, false);
                return new CommentViewHolder(view);
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Footer rows need no binding; only comment rows get data.
            if (holder instanceof CommentViewHolder) {

                ((CommentViewHolder) holder).bind(data.get(position));
            }

        }

        /**
         * Returns the live list, including any null footer entry.
         */
        public ArrayList<Comment> getData() {
            return data;
        }

        @Override
        public int getItemViewType(int position) {

            return (data.get(position) != null) ? TYPE_ITEM : TYPE_FOOTER;
        }


        @Override
        public int getItemCount() {

            return data.size();
        }

        /**
         * Precondition: the last entry is the footer from addFooter. Example: [c1, c2, null] gives
         * footerPosition 2, and 3 new comments are then inserted at positions 2 to 4.
         */
        public void setData(ArrayList<Comment> list) {

            int footerPosition = data.size() - 1;
            data.remove(footerPosition);
            notifyItemRemoved(footerPosition);

            int position = getItemCount();

            data.addAll(list);
            notifyItemRangeInserted(position, list.size());

        }

        public void addFooter() {

            // The null marks the footer and goes at the end, so it sits below the loaded comments.
            data.add(null);
            notifyItemInserted(data.size() - 1);

            L.d("size", "" + getData().size());
        }

        class FootHolder extends RecyclerView.ViewHolder {

            public FootHolder(View itemView) {
                super(itemView);
            }

        }

        class CommentViewHolder extends RecyclerView.ViewHolder {

            NetworkImageView user_avatar;
            CustomText user_username,user_comment_date,user_comment;

            public CommentViewHolder(View itemView) {
                super(itemView);

                user_avatar = (NetworkImageView) itemView.findViewById(R.id.user_avatar);
                user_username = (CustomText) itemView.findViewById(R.id.user_username);
                user_comment_date = (CustomText) itemView.findViewById(R.id.user_comment_date);
                user_comment = (CustomText) itemView.findViewById(R.id.user_comment);
            }

            /**
             * With no avatar URL, only the placeholder resource is set and no image request is
             * made.
             */
            public void bind(Comment comment) {

                if (comment.getAuthor().getAvatar_thumb() != null && !comment.getAuthor().getAvatar_thumb().trim().isEmpty())
                {
                    user_avatar.setDefaultImageResId(R.drawable.no_profile);
                    user_avatar.setErrorImageResId(R.drawable.no_profile);
                    user_avatar.setImageUrl(comment.getAuthor().getAvatar_thumb(),imageLoader);
                }
                else
                    user_avatar.setDefaultImageResId(R.drawable.no_profile);
                user_username.setText(String.format("@%s", comment.getAuthor().getUsername()));
                user_comment.setText(comment.getComment());
                user_comment_date.setText(comment.getElapsed_time());
            }
        }

    }

}
