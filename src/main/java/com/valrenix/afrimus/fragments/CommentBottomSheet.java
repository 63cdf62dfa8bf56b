/*
 * Shows one poll full screen in a dialog, with its header, a comment box and a paged list of
 * comments. newIntance stores the poll as JSON in the arguments, and onCreateDialog parses it,
 * finds the views and calls populate. populate fills the header and wires the comment button, then
 * fetches the first page of comments. Each request adds a loading footer, and each response, good
 * or failed, replaces it through setData. Scrolling near the end fetches the next page from
 * PollService.NEXT_COMMENTS, and a sent comment goes to the static listener before the dialog
 * closes.
 */
package com.valrenix.afrimus.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.gson.Gson;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.EndlessRecyclerViewLinearScrollListener;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PollType;
import com.valrenix.afrimus.Utilities.ViewType;
import com.valrenix.afrimus.activities.UserProfileActivity;
import com.valrenix.afrimus.behaviours.LinkTouchMovementMethod;
import com.valrenix.afrimus.custom_views.CustomEdit;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnPollCommentListener;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Comment;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.PollService;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Implements ViewType so that populate can use the survey type constants without a prefix.
 */
public class CommentBottomSheet extends AppCompatDialogFragment implements ViewType {

    Context context;
    CommentBottomSheetListener mListener;
    LayoutInflater inflater;
    Dialog dialog;
    NetworkImageView csc_avatar;
    CustomText csc_username, csc_create_date, csc_end_date, csc_question, csc_liked, csc_comments, csc_shared, text_survey;
    CustomEdit comment_text;
    Button btn_comment;
    Poll poll;
    VolleySingleton volleySingleton;
    ImageLoader imageLoader;
    RequestQueue requestQueue;
    RecyclerView recyclerView;
    EndlessRecyclerViewLinearScrollListener endlessRecyclerViewScrollListener;
    BottomSheetAdapter adapter;
    /**
     * Shared by every newIntance call, so only one instance of this sheet exists in the process.
     */
    private static CommentBottomSheet commentBottomSheet;
    /**
     * Static, so the latest newIntance call decides who gets a sent comment.
     */
    private static OnPollCommentListener listener;
    ImageView close_dialog;

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Takes the context and the shared Volley image loader and request queue, which populate and
     * sendRequest need later.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            this.context = context;
            volleySingleton = VolleySingleton.getInstance();
            imageLoader = volleySingleton.getImageLoader();
            requestQueue = volleySingleton.getRequestQueue();
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement CommentBottomSheetListener");
        }

    }

    /**
     * Builds a plain Dialog instead of a bottom sheet, so the window settings below decide how it
     * looks.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        inflater = LayoutInflater.from(context);
        // Needs the "poll" argument that newIntance writes; without it getArguments returns null
        // and this line throws.
        poll = new Gson().fromJson(getArguments().getString("poll"), Poll.class);
        View view = inflater.inflate(R.layout.bottom_sheet_comment, null);
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        // Set after setContentView so that the window fills the screen instead of wrapping its
        // content.
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        csc_avatar = (NetworkImageView) view.findViewById(R.id.csc_avatar);
        csc_username = (CustomText) view.findViewById(R.id.csc_username);
        csc_create_date = (CustomText) view.findViewById(R.id.csc_create_date);
        csc_end_date = (CustomText) view.findViewById(R.id.csc_end_date);
        csc_question = (CustomText) view.findViewById(R.id.csc_question);
        csc_liked = (CustomText) view.findViewById(R.id.csc_liked);
        csc_comments = (CustomText) view.findViewById(R.id.csc_comments);
        csc_shared = (CustomText) view.findViewById(R.id.csc_shared);
        text_survey = (CustomText) view.findViewById(R.id.text_survey);
        comment_text = (CustomEdit) view.findViewById(R.id.comment_text);
        // Puts focus in the comment box so that typing can start right away.
        comment_text.requestFocus();
        btn_comment = (Button) view.findViewById(R.id.btn_comment);
        recyclerView = (RecyclerView) view.findViewById(R.id.trending_comment_recycler_view);
        close_dialog = (ImageView) view.findViewById(R.id.close_dialog);

        // Hides the soft keyboard from whichever view has focus before dismissing, so the keyboard
        // does not stay up over the screen underneath.
        close_dialog.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                View v = dialog.getCurrentFocus();
                if (v != null) {
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                dismiss();
            }
        });

        populate();

        return dialog;
    }

    /**
     * Creates the shared instance on the first call and reuses it afterwards; each call puts the
     * poll into new arguments as JSON and replaces the static listener.
     */
    public static CommentBottomSheet newIntance(Poll poll, OnPollCommentListener listener) {
        if (commentBottomSheet == null) {
            commentBottomSheet = new CommentBottomSheet();
        }

        Bundle bundle = new Bundle();
        bundle.putString("poll", new Gson().toJson(poll));
        commentBottomSheet.setArguments(bundle);
        CommentBottomSheet.listener = listener;
        return commentBottomSheet;
    }

    /**
     * Assumes onCreateDialog has already found every view, since it writes to them without null
     * checks.
     */
    public void populate() {
        //Default
        csc_avatar.setVisibility(View.VISIBLE);
        csc_username.setVisibility(View.VISIBLE);
        csc_create_date.setVisibility(View.VISIBLE);
        csc_end_date.setVisibility(View.VISIBLE);
        // Shows a fixed text for every poll; only the sponsored branch below replaces it.
        csc_end_date.setText("3 hrs to close");

        //set the view type
        if (poll.getPoll_type().
                equals(PollType.SURVEY.toString())) {

            // For surveys the label color follows the survey type: an image survey, or image
            // result view, with exactly 2 choices gets blue, and other survey types get pink. For
            // example, TYPE_SURVEY_IMAGE with 3 choices is pink.
            text_survey.setText(context.getString(R.string.survey));
            if (poll.getSurvey_type() == TYPE_SURVEY_IMAGE) {
                if (poll.getPoll_choices().size() == 2) {
                    text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlueRadio));
                } else {
                    text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
                }
            }
            if (poll.getSurvey_type() == TYPE_SURVEY_CHECK) {
                text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
            }
            if (poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS_IMAGE || poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS) {
                if (poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS_IMAGE) {
                    if (poll.getPoll_choices().size() == 2) {
                        text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBlueRadio));
                    } else {
                        text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
                    }
                }

                if (poll.getSurvey_type() == TYPE_SURVEY_RESULT_PROGESS) {
                    text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
                }

            }

            // Runs after the survey type checks, so red replaces any color they set. It hides the
            // author rows and shows the total votes in the plural text in place of the end date.
            if (poll.getIs_sponsored()) {
                text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorTimelineRed));
                csc_avatar.setVisibility(View.GONE);
                csc_username.setVisibility(View.GONE);
                csc_create_date.setVisibility(View.GONE);
                csc_end_date.setText(context.getResources().
                        getQuantityString(R.plurals.total_sponsored, poll.getTotal_votes(), poll.getTotal_votes()));
            }
        }

        // The type checks are separate ifs, and only the poll type string that matches PollType
        // sets the label; an unknown type keeps the layout's text.
        if (poll.getPoll_type().
                equals(PollType.RATINGS.toString())) {
            text_survey.setBackgroundResource(R.drawable.rating_text_bg);
            text_survey.setText(context.getString(R.string.rating));
        }

        if (poll.getPoll_type().
                equals(PollType.POLL.toString())) {
            text_survey.setText(context.getString(R.string.poll));
            text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
        }

        if (poll.getPoll_type().
                equals(PollType.EVENT.toString())) {
            text_survey.setText(context.getString(R.string.event));
            text_survey.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPink));
        }

        //setQuestion

        csc_question.setText(CommonFuncs.generateUrlSpannable(context, poll.getQuestion(), ContextCompat.getColor(context, R.color.colorQuestion), 0, ContextCompat.getColor(context, R.color.colorBlueRadio), 0));
        csc_question.setMovementMethod(new LinkTouchMovementMethod());
        //setProfileImage
        if (poll.getAuthor().getAvatar_thumb() == null) {
            // A null or blank thumbnail only gets the placeholder, and no image request is made
            // for it.
            csc_avatar.setDefaultImageResId(R.drawable.no_profile);
        } else if (poll.getAuthor().getAvatar_thumb().trim().isEmpty()) {
            csc_avatar.setDefaultImageResId(R.drawable.no_profile);
        } else {
            csc_avatar.setDefaultImageResId(R.drawable.no_profile);
            csc_avatar.setErrorImageResId(R.drawable.no_profile);
            csc_avatar.setImageUrl(poll.getAuthor().getAvatar_thumb(), imageLoader);
        }

        // The counts go through format("%s") so that numbers are shown as text and are not taken
        // as string resource ids.
        csc_username.setText(String.format("@%s", poll.getAuthor().getUsername()));
        csc_create_date.setText(poll.getElapsed_time());

        csc_shared.setText(String.format("%s", poll.getNum_of_shares()));
        csc_liked.setText(String.format("%s", poll.getNum_of_likes()));
        csc_comments.setText(String.format("%s", poll.getNum_of_comments()));

        // Does nothing when the trimmed text is empty or no listener is set. Otherwise it hides
        // the keyboard, passes the untrimmed text to the listener and closes the dialog.
        btn_comment.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!comment_text.getText().toString().trim().isEmpty()) {
                    if (listener != null) {
                        View v = dialog.getCurrentFocus();
                        if (v != null) {
                            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        }
                        listener.onComment(poll, comment_text.getText().toString());
                        dismiss();
                    }
                }
            }
        });

        //comment view
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        recyclerView.setVisibility(View.VISIBLE);

        recyclerView.setLayoutManager(linearLayoutManager);
        adapter = new BottomSheetAdapter();
        recyclerView.setAdapter(adapter);
        // Each scroll near the end calls the no-argument sendRequest, which loads the page that
        // PollService.NEXT_COMMENTS names, if there is one.
        endlessRecyclerViewScrollListener = new EndlessRecyclerViewLinearScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                sendRequest();
                L.d("Load More", "Page " + page);
            }
        };

        //setListener
        adapter.setListener(new OnToggleClickListener() {
            @Override
            public void onToggleClick(View view, int position) {
                // The range check stops getAdapterPosition's -1 from reaching get, and the null
                // check skips the footer entry. A tap opens the profile of the comment's author.
                if (view.getId() == R.id.user_avatar && position >= 0 && position < adapter.getData().size()) {
                    Comment comment = adapter.getData().get(position);
                    if (comment != null && comment.getAuthor() != null) {
                        //user
                        if (poll != null && poll.getAuthor() != null) {
                            Intent intent = new Intent(context, UserProfileActivity.class);
                            intent.putExtra("user_id", comment.getAuthor().getId());
                            startActivity(intent);
                        }
                    }
                }
            }

            @Override
            public void onToggleClick(View view, int position, int pollPosition) {

            }
        });


        recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);

        // Loads the first page of comments for this poll, with nextpage false.
        sendRequest(String.format(PollService.URL_COMMENTS, poll.getId()), false);
    }

    /**
     * Adds the footer first, and both callbacks then remove it through setData, so each request
     * leaves exactly one footer call matched. A good response appends the parsed comments, and a
     * failure appends an empty list.
     */
    private void sendRequest(String url, boolean nextpage) {

        adapter.addFooter();

        CustomJSONObject jsonObjectRequest = new CustomJSONObject(Request.Method.GET, url, nextpage, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                L.d("response Loaded: " + response.toString());

                ArrayList<Comment> listComment = PollService.getListComment(response);

                endlessRecyclerViewScrollListener.setLoaded();
                adapter.setData(listComment);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                L.ts(VolleyErrorHelper.getMessage(error, context));
                // The footer goes, and the next scroll tries the page again.
                adapter.setData(new ArrayList<Comment>());
                endlessRecyclerViewScrollListener.setFailed();
            }
        });


        requestQueue.add(jsonObjectRequest);

    }

    private void sendRequest() {

        // Skips loading when there is no next link, whether it is null or the text "null", so the
        // last page adds no footer and sends no request.
        if (PollService.NEXT_COMMENTS != null && !PollService.NEXT_COMMENTS.equals("null")) {
            sendRequest(PollService.NEXT_COMMENTS, true);
            return;
        }

    }

    /**
     * Declares two callbacks; this class itself sends comments through OnPollCommentListener.
     */
    public interface CommentBottomSheetListener {
        void onComment(AppCompatDialogFragment dialog);

        void onDialogCloseClick(AppCompatDialogFragment dialog);
    }

    /**
     * Keeps comments and a null entry for the loading footer in one list, so the list index is
     * also the row position.
     */
    public class BottomSheetAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int TYPE_ITEM = 0;
        private final int TYPE_FOOTER = 1;
        private ArrayList<Comment> data;
        private OnToggleClickListener listener;

        public BottomSheetAdapter() {
            this.data = new ArrayList<>();
        }

        void setListener(OnToggleClickListener listener) {
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The footer row only shows progress, and every other type gets a comment row.
            if (viewType == TYPE_FOOTER) {
                View itemView = inflater.inflate(R.layout.list_progress, parent, false);
                return new FootHolder(itemView);
            } else {
                View itemView = inflater.inflate(R.layout.comment_row, parent, false);
                return new CommentViewHolder(itemView);

            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only comment rows get bound, since the footer has no data.
            if (holder instanceof CommentViewHolder) {
                ((CommentViewHolder) holder).bind(data.get(position));
            }
        }

        public ArrayList<Comment> getData() {
            return data;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry marks the footer; addFooter is the only code that adds one.
            return data.get(position) == null ? TYPE_FOOTER : TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Must follow an addFooter call, because it removes the last item without checking. For
         * example, with 5 comments plus the footer, it removes index 5, then adds a page of 10 at
         * positions 5 to 14.
         */
        public void setData(ArrayList<Comment> data) {
            // drop the loading footer, which is always the last item
            this.data.remove(this.data.size() - 1);
            notifyItemRemoved(this.data.size());

            int start = getItemCount();
            this.data.addAll(data);
            notifyItemRangeInserted(start, data.size());
        }

        /**
         * Appends the footer at the end so that setData can find it in last place.
         */
        public void addFooter() {
            this.data.add(null);
            notifyItemInserted(this.data.size() - 1);
            L.d("size", "" + getData().size());
        }

        // Footer ViewHolder
        class FootHolder extends RecyclerView.ViewHolder {
            public FootHolder(View itemView) {
                super(itemView);

            }

        }

        // Comment ViewHolder
        class CommentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            NetworkImageView user_avatar;
            CustomText user_username, user_comment_date, user_comment;

            public CommentViewHolder(View itemView) {
                super(itemView);

                //comment view
                user_avatar = (NetworkImageView) itemView.findViewById(R.id.user_avatar);
                user_username = (CustomText) itemView.findViewById(R.id.user_username);
                user_comment_date = (CustomText) itemView.findViewById(R.id.user_comment_date);
                user_comment = (CustomText) itemView.findViewById(R.id.user_comment);
                user_avatar.setOnClickListener(this);
            }

            /**
             * Expects a non-null author, and the avatar uses the same placeholder rules as the
             * poll header.
             */
            public void bind(Comment comment) {

                if (comment.getAuthor().getAvatar_thumb() == null) {
                    user_avatar.setDefaultImageResId(R.drawable.no_profile);
                } else if (comment.getAuthor().getAvatar_thumb().trim().isEmpty()) {
                    user_avatar.setDefaultImageResId(R.drawable.no_profile);
                } else {
                    user_avatar.setDefaultImageResId(R.drawable.no_profile);
                    user_avatar.setErrorImageResId(R.drawable.no_profile);
                    user_avatar.setImageUrl(comment.getAuthor().getAvatar_thumb(), imageLoader);
                }

                user_username.setText(String.format("@%s", comment.getAuthor().getUsername()));

                user_comment.setText(CommonFuncs.generateUrlSpannable(context, comment.getComment(), ContextCompat.getColor(context, R.color.colorQuestion), 0, ContextCompat.getColor(context, R.color.colorBlueRadio), 0));
                user_comment.setMovementMethod(new LinkTouchMovementMethod());
                user_comment_date.setText(comment.getElapsed_time());
            }


            @Override
            public void onClick(View v) {
                // Hands the avatar tap and its current position to the adapter's listener, which
                // checks the position.
                if (listener != null)
                    listener.onToggleClick(v, this.getAdapterPosition());
            }
        }

    }
}
