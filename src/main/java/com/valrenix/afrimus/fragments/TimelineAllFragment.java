/*
 * Shows a scrolling feed of polls and lets the user vote, rate, like, comment on, hide, delete,
 * share and play audio for them. The list comes either from a JSON list passed in the arguments,
 * which is shown as is, or from a cached copy in DBHelper followed by pages fetched with Volley as
 * the user scrolls, where NEXT carries the following page's URL. Row taps arrive through the
 * adapter's listeners and are routed by view id; most network actions redraw the row from the
 * server's reply and send a local broadcast. While resumed, eight LocalBroadcastManager receivers
 * apply changes that arrive as local broadcasts to the adapter. One MediaPlayer plays choice
 * audio; currentAudioPoll records which poll and choice own it, and a Handler task pushes progress
 * into that row every INTERVAL ms until paused, finished or released.
 */
package com.valrenix.afrimus.fragments;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.AudioUtilities;
import com.valrenix.afrimus.Utilities.CommonFuncs;
import com.valrenix.afrimus.Utilities.DBHelper;
import com.valrenix.afrimus.Utilities.EndlessRecyclerViewLinearScrollListener;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PollType;
import com.valrenix.afrimus.Utilities.SmoothScrollLinearLayoutManager;
import com.valrenix.afrimus.activities.SmsPollVoteActivity;
import com.valrenix.afrimus.activities.UserProfileActivity;
import com.valrenix.afrimus.activities.ViewLinkActivity;
import com.valrenix.afrimus.adapters.TimelineAllRecyclerAdapter;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnPollCommentListener;
import com.valrenix.afrimus.interfaces.OnRateListener;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Comment;
import com.valrenix.afrimus.models.ListAds;
import com.valrenix.afrimus.models.ListPoll;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.models.PollChoice;
import com.valrenix.afrimus.network.CustomJSONObject;
import com.valrenix.afrimus.network.VolleyErrorHelper;
import com.valrenix.afrimus.network.VolleySingleton;
import com.valrenix.afrimus.services.PollService;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class TimelineAllFragment extends Fragment {

    /**
     * Built in onCreate, before any view exists, so the click and rating listeners are attached
     * once per fragment instance and survive view re-creation.
     */
    TimelineAllRecyclerAdapter adapter;
    RecyclerView recyclerView;
    SwipeRefreshLayout trending_all_swipe_refresh;
    Context context;
    RequestQueue requestQueue;
    /**
     * URL of the next page, taken from the last page response; the no-argument sendRequest stops
     * paging when this is null or the text "null".
     */
    String NEXT;
    /**
     * Created only on the network path of onCreateView; the page response handlers call setLoaded
     * or setFailed on it so that scrolling can trigger the next load.
     */
    EndlessRecyclerViewLinearScrollListener endlessRecyclerViewScrollListener;
    ProgressDialog progressDialog;
    VolleySingleton volleySingleton;
    /**
     * Milliseconds between two runs of mUpdateTimeTask, so the playing row's progress and timer
     * are redrawn about twice a second.
     */
    private static final int INTERVAL = 500;
    /**
     * Created in onCreate on the main thread, so mUpdateTimeTask runs there too and can redraw
     * adapter rows directly.
     */
    Handler mHandler;
    MediaPlayer mMediaPlayer;
    /**
     * The poll whose choice is loaded in mMediaPlayer; its pollPosition and currentPlayingAudioPos
     * give the adapter row and the choice index. It is null until the first play tap and is
     * cleared again when a vote lands on that same poll.
     */
    Poll currentAudioPoll = null;
    AudioUtilities audioUtilities;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for toasts, intents, broadcasts, the progress dialog and the popup menu built
        // later; the other lifecycle methods read it rather than calling getContext.
        this.context = context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        volleySingleton = VolleySingleton.getInstance();
        mHandler = new Handler();
        // A single player is reused for every clip: onTogglePlay resets it before each new data
        // source, and releaseMediaPlayer frees it when the fragment detaches or is destroyed.
        mMediaPlayer = new MediaPlayer();
        audioUtilities = new AudioUtilities();

        // The stream type is set while the player is still idle, before any data source, as
        // MediaPlayer requires it to be set before preparing.
        mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnErrorListener(mErrorListener);
        mMediaPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);

        mMediaPlayer.setOnPreparedListener(mOnPreparedListener);
        mMediaPlayer.setOnCompletionListener(mOnCompletionListener);

        requestQueue = volleySingleton.getRequestQueue();
        adapter = new TimelineAllRecyclerAdapter(getActivity());
        // The first overload handles taps on the poll itself, identified only by pollPosition; the
        // second handles taps inside one choice and also gets its choicePosition.
        adapter.setOnToggleClickListener(new OnToggleClickListener() {
            @Override
            public void onToggleClick(View view, int pollPosition) {
                // Drops taps whose position no longer fits the list, for example -1 from a row
                // being removed, or 10 on a list of 10 after the list shrank.
                if (pollPosition < 0 || pollPosition >= adapter.getData().size()) {
                    return;
                }
                Poll currentPoll = adapter.getData(pollPosition);

                switch (view.getId()) {
                    case R.id.csp_image:
                    case R.id.image_yes_no:
                        // A valid link takes priority over the picture: the link opens in
                        // ViewLinkActivity, and only without one does the image viewer open, with
                        // the upper-cased poll type and the question as its two captions.
                        if (currentPoll != null && (currentPoll.getHas_link() && CommonFuncs.validateUrl(currentPoll.getLink()))) {
                            Intent intent = new Intent(context, ViewLinkActivity.class);
                            intent.putExtra("URL", currentPoll.getLink());
                            startActivity(intent);
                        } else if (currentPoll != null) {
                            Bundle bundle = new Bundle();
                            // The imageUrl key is put only when the poll has an image, so the
                            // viewer receives no key at all rather than a null value.
                            if (currentPoll.getImage() != null) {
                                bundle.putString("imageUrl", currentPoll.getImage());
                            }
                            bundle.putString("desc1", currentPoll.getPoll_type().toUpperCase());
                            bundle.putString("desc2", currentPoll.getQuestion());
                            // getFragmentManager returns null once the fragment is detached; the
                            // viewer dialog is then not shown and the tap does nothing.
                            if (getFragmentManager() != null) {
                                ViewImageFragment fragment = ViewImageFragment.newInstance(bundle);
                                fragment.show(getFragmentManager(), "VIEW_IMAGE");
                            }
                        }
                        break;

                    // A tap on the card body does something only for a poll with a valid link;
                    // plain polls ignore it.
                    case R.id.card_view:
                        if (currentPoll != null && currentPoll.getHas_link() && CommonFuncs.validateUrl(currentPoll.getLink())) {
                            Intent intent = new Intent(context, ViewLinkActivity.class);
                            intent.putExtra("URL", currentPoll.getLink());
                            startActivity(intent);
                        }
                        break;
                    // Ad rows test only that the link is a valid URL and do not look at has_link.
                    case R.id.ads_action:
                        if (currentPoll != null && CommonFuncs.validateUrl(currentPoll.getLink())) {
                            Intent intent = new Intent(context, ViewLinkActivity.class);
                            intent.putExtra("URL", currentPoll.getLink());
                            startActivity(intent);
                        }
                        break;
                    case R.id.img_preview:
                    case R.id.img_preview_yn:
                        if (currentPoll != null) {
                            Bundle bundle = new Bundle();
                            bundle.putString("imageUrl", currentPoll.getImage());
                            if (getFragmentManager() != null) {
                                ViewImageFragment fragment = ViewImageFragment.newInstance(bundle);
                                fragment.show(getFragmentManager(), "VIEW_IMAGE");
                            }
                        }
                        break;
                    // Hides the poll from this user's feed through removePoll, which removes the
                    // row at once and then tells the server.
                    case R.id.csp_close:
                        if (currentPoll != null) {
                            removePoll(pollPosition);
                        }
                        break;
                    case R.id.csc_delete:
                        // Deletion needs the network, so offline taps only show a toast; online,
                        // the tapped CustomText anchors a confirmation popup, and delete runs only
                        // if the user confirms.
                        if (CommonFuncs.isOnline(context)) {
                            createDeleteConfirmPopUp(currentPoll, pollPosition, (CustomText) view);
                        } else {
                            L.tl(context.getResources().getString(R.string.no_internet));
                        }
                        break;

                    case R.id.csc_comments:
                        if (currentPoll != null) {
                            if (getFragmentManager() != null) {
                                // The sheet hands the typed text back through this listener, and
                                // comment() posts it and updates the row's comment count.
                                CommentBottomSheet commentBottomSheet = CommentBottomSheet.newIntance(currentPoll, new OnPollCommentListener() {
                                    @Override
                                    public void onComment(Poll currentPoll, String comment) {
                                        comment(currentPoll, comment);
                                    }
                                });
                                commentBottomSheet.show(getFragmentManager(), "CMBS");
                            }
                        }
                        break;

                    case R.id.csc_liked:
                        if (currentPoll != null) {
                            likeUnlike(pollPosition);
                        }
                        break;

                    case R.id.csc_shared:
                        CommonFuncs.sharePoll(context, currentPoll);
                        break;

                    // Author avatar and username taps, in the two row layouts these ids belong to,
                    // all open the author's profile by user id.
                    case R.id.csc_avatar:
                    case R.id.csr_avatar:
                    case R.id.csr_username:
                    case R.id.csc_username:
                        if (currentPoll != null && currentPoll.getAuthor() != null) {
                            Intent intent = new Intent(context, UserProfileActivity.class);
                            intent.putExtra("user_id", currentPoll.getAuthor().getId());
                            startActivity(intent);
                        }
                        break;
                    // For a shared poll, the sharer's avatar and name open the sharer's profile
                    // instead of the author's.
                    case R.id.csc_share_avatar:
                    case R.id.csc_share_username:
                        if (currentPoll != null && currentPoll.getShared_author() != null) {
                            Intent intent = new Intent(context, UserProfileActivity.class);
                            intent.putExtra("user_id", currentPoll.getShared_author().getId());
                            startActivity(intent);
                        }
                        break;

                    case R.id.csc_button_yes:
                    case R.id.csc_button_no:
                        if (currentPoll != null) {
                            // Both buttons store a choice index as their tag; the tag's text is
                            // parsed as an int and used as an index into poll_choices by vote.
                            vote(pollPosition, Integer.parseInt(view.getTag().toString()));
                        }
                        break;
                }
            }

            @Override
            public void onToggleClick(View view, int choicePosition, int pollPosition) {
                // Same bounds check as the poll-level overload, applied before the choice index is
                // used.
                if (pollPosition < 0 || pollPosition >= adapter.getData().size()) {
                    return;

                }
                Poll currentPoll = adapter.getData(pollPosition);
                if (currentPoll != null) {
                    switch (view.getId()) {
                        case R.id.choice_result_image:
                            Bundle bundle = new Bundle();
                            // Opens the viewer for one choice, captioned "<TYPE> CHOICE" and the
                            // choice text; when the choice has no image the dialog still opens,
                            // without an imageUrl key.
                            if (currentPoll.getPoll_choices().get(choicePosition).getImage() != null) {
                                bundle.putString("imageUrl", currentPoll.getPoll_choices().get(choicePosition).getImage());
                            }
                            bundle.putString("desc1", String.format("%s CHOICE", currentPoll.getPoll_type().toUpperCase()));
                            bundle.putString("desc2", currentPoll.getPoll_choices().get(choicePosition).getChoice_text());
                            if (getFragmentManager() != null) {
                                ViewImageFragment fragment = ViewImageFragment.newInstance(bundle);
                                fragment.show(getFragmentManager(), "VIEW_IMAGE");
                            }
                            break;
                        case R.id.img_preview:
                            Bundle bundle1 = new Bundle();
                            // Unlike the result image, the preview opens the viewer only when the
                            // choice has an image.
                            if (currentPoll.getPoll_choices().get(choicePosition).getImage() != null) {
                                bundle1.putString("imageUrl", currentPoll.getPoll_choices().get(choicePosition).getImage());
                                if (getFragmentManager() != null) {
                                    ViewImageFragment fragment = ViewImageFragment.newInstance(bundle1);
                                    fragment.show(getFragmentManager(), "VIEW_IMAGE");
                                }
                            }
                            break;

                        case R.id.radio_choice:
                        case R.id.btn_confirm:
                            // SMS and paid polls are not voted here: the poll goes to
                            // SmsPollVoteActivity as Gson JSON along with the chosen index. The
                            // SMS test lower-cases only the poll's type, so it matches only if
                            // PollType.SMS_POLL prints in lower case; the paid test ignores case
                            // on both sides.
                            if (PollType.SMS_POLL.toString().equals(currentPoll.getPoll_type().trim().toLowerCase())
                                    || PollType.PAID_POLL.toString().equalsIgnoreCase(currentPoll.getPoll_type().trim())) {
                                L.d("SMS_POLL", "BEGIN PROCESS");
                                Intent intent = new Intent(getContext(), SmsPollVoteActivity.class);
                                intent.putExtra("POLL_EXTRA", new Gson().toJson(currentPoll));
                                intent.putExtra("POLL_CHOICE_POSITION_EXTRA", choicePosition);
                                startActivity(intent);
                                // Marks the chosen choice in the row at once; the final counts
                                // arrive later through smsPollBroadcastReceiver when the SMS step
                                // completes.
                                adapter.refresh(pollPosition, choicePosition);
                            } else {
                                vote(pollPosition, choicePosition);
                            }
                            break;

                        case R.id.img_play_pause:
                            L.d("Media", "Play pause  click");
                            // Plays, pauses or switches the clip of this choice; see onTogglePlay.
                            onTogglePlay(pollPosition, choicePosition);
                            break;
                    }
                }
            }
        });
        // Rating changes come from the row's RatingBar together with the row position.
        adapter.setOnRateChangeListener(new OnRateListener() {
            @Override
            public void rate(RatingBar ratingBar, float rating, boolean fromUser, int position) {
                L.d(" Rate :" + position + ", value:" + rating);
                // A rating of 0 is ignored, as is any position outside the list or pointing at a
                // null poll. A rating of 3.5 is passed on, and rates sends it as 3.
                if (rating != 0 && position >= 0 && position < adapter.getData().size() && adapter.getData(position) != null) {
                    rates(position, rating);
                }
            }
        });
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain both the RecyclerView and the SwipeRefreshLayout ids looked up
        // next, as both are used without null checks.
        View view = inflater.inflate(R.layout.timeline_all_layout, container, false);
        recyclerView = (RecyclerView) view.findViewById(R.id.trending_all_recycler_view);
        trending_all_swipe_refresh = (SwipeRefreshLayout) view.findViewById(R.id.trending_all_swipe_refresh);
        trending_all_swipe_refresh.setColorSchemeResources(R.color.colorBlueRadio, R.color.colorPrimary, R.color.colorPrimaryDark);
        SmoothScrollLinearLayoutManager smoothScrollLinearLayoutManager = new SmoothScrollLinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(smoothScrollLinearLayoutManager);
        recyclerView.setAdapter(adapter);
        // With a LIST_POLL argument the fragment shows that fixed list: no cache, no paging, and
        // pull-to-refresh only stops its own spinner. Otherwise the cache and network path is set
        // up.
        if (getArguments() != null && getArguments().containsKey("LIST_POLL")) {
            String pollString = getArguments().getString("LIST_POLL");
            // The anonymous TypeToken subclass keeps the generic type ArrayList<Poll>, so Gson
            // builds Poll objects and not plain maps.
            ArrayList<Poll> pollList = new Gson().fromJson(pollString, new TypeToken<ArrayList<Poll>>() {
            }.getType());
            adapter.setDataOffLine(pollList);
            trending_all_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    trending_all_swipe_refresh.setRefreshing(false);
                }
            });
        } else {
            // Reaching the end of the list calls the no-argument sendRequest, which follows NEXT;
            // the page number is only logged.
            endlessRecyclerViewScrollListener = new EndlessRecyclerViewLinearScrollListener(smoothScrollLinearLayoutManager) {
                @Override
                public void onLoadMore(int page, int totalItemsCount) {
                    sendRequest();
                    L.d("Load More", "Page " + page);
                }
            };
            recyclerView.addOnScrollListener(endlessRecyclerViewScrollListener);
            initializeRecycler();
        }
        // Built on each view creation and shown by comment(); it cannot be cancelled, so it stays
        // until the comment request answers or fails.
        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(R.string.dialog_processing);
        progressDialog.setMessage(this.getResources().getString(R.string.dialog_wait));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        return view;
    }

    /**
     * True while the adapter shows the cached list from DBHelper and no network page has arrived
     * yet. It stops sendRequest from adding a footer under cached rows, and makes the first page
     * replace the cached list instead of being added to it.
     */
    boolean hasOldData;

    /**
     * Sets up pull-to-refresh, shows the cached list if there is one, and then asks for the first
     * page; it is run once the adapter and swipe layout are in place.
     */
    public void initializeRecycler() {

        trending_all_swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if (CommonFuncs.isOnline(context)) {
                    // Pull-to-refresh reloads from the first page URL through refresh, which
                    // replaces the whole list, rather than through sendRequest.
                    refresh(PollService.URL, false);
                } else {
                    L.tl(context.getResources().getString(R.string.no_internet));
                    trending_all_swipe_refresh.setRefreshing(false);
                }
            }
        });
        String listPolls = DBHelper.getListTimelineAll();

        // The cache holds JSON of the same shape as a page response, so the same parser reads it.
        // If parsing fails, the error is only logged, the list stays empty and hasOldData stays
        // false.
        if (listPolls != null) { //offline loaded
            try {
                JSONObject jsonObject = new JSONObject(listPolls);
                ListPoll listPoll = PollService.getListPoll(jsonObject);
                if (listPoll != null && listPoll.getResults() != null) {
                    adapter.setDataOffLine(listPoll.getResults());
                    hasOldData = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The first page is requested even when a cached list is shown; offline, only a toast
        // appears and the cached rows stay.
        if (CommonFuncs.isOnline(context)) {
            sendRequest(PollService.URL, false);
        } else {
            L.tl(context.getResources().getString(R.string.no_internet));
        }
    }

    @Override
    public void onResume() {
        // Each receiver registered here is unregistered in onPause, so broadcasts sent while this
        // fragment is paused are not applied to its list.
        LocalBroadcastManager.getInstance(context).registerReceiver(ratingBroadcastReceiver, new IntentFilter("INTENT_RATING_VOTED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(pollVotedBroadcastReceiver, new IntentFilter("INTENT_POLL_VOTED"));
        LocalBroadcastManager.getInstance(context).registerReceiver(smsPollBroadcastReceiver, new IntentFilter("INTENT_SMS_COMPLETED"));

        // One receiver takes both the poll and the rating variant of each action, as both kinds of
        // item share this list.
        IntentFilter commentFilter = new IntentFilter();
        commentFilter.addAction("INTENT_POLL_COMMENTED");
        commentFilter.addAction("INTENT_RATING_COMMENTED");
        LocalBroadcastManager.getInstance(context).registerReceiver(pollCommentedBroadcastReceiver, commentFilter);

        IntentFilter likeFilter = new IntentFilter();
        likeFilter.addAction("INTENT_POLL_LIKED");
        likeFilter.addAction("INTENT_RATING_LIKED");
        LocalBroadcastManager.getInstance(context).registerReceiver(pollLikedBroadcastReceiver, likeFilter);

        IntentFilter removeFilter = new IntentFilter();
        removeFilter.addAction("INTENT_POLL_REMOVED");
        removeFilter.addAction("INTENT_RATING_REMOVED");
        LocalBroadcastManager.getInstance(context).registerReceiver(pollRemoveBroadcastReceiver, removeFilter);

        IntentFilter createFilter = new IntentFilter();
        createFilter.addAction("INTENT_NEW_POLL_CREATED");
        createFilter.addAction("INTENT_NEW_RATING_CREATED");
        LocalBroadcastManager.getInstance(context).registerReceiver(pollCreatedBroadcastReceiver, createFilter);

        IntentFilter deleteFilter = new IntentFilter();
        deleteFilter.addAction("INTENT_POLL_DELETED");
        deleteFilter.addAction("INTENT_RATING_DELETED");
        LocalBroadcastManager.getInstance(context).registerReceiver(pollDeleteBroadcastReceiver, deleteFilter);
        super.onResume();

    }

    @Override
    public void onPause() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(ratingBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pollVotedBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pollCommentedBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pollLikedBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pollRemoveBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pollCreatedBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(pollDeleteBroadcastReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(smsPollBroadcastReceiver);
        super.onPause();
    }

    /**
     * Completes an SMS or paid vote: the extras default to 0 when missing, and the adapter updates
     * the matching poll and choice by id with the number of messages sent.
     */
    private BroadcastReceiver smsPollBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            long pollID = intent.getLongExtra("POLL_ID", 0);
            long choice_id = intent.getLongExtra("POLL_CHOICE_ID", 0);
            int qunatitySent = intent.getIntExtra("SMS_QUANTITY_SENT", 0);
            adapter.refresh(pollID, choice_id, qunatitySent);
        }
    };

    //BroadcastReceiver to receive rates
    private BroadcastReceiver ratingBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The poll travels as a Serializable extra; the adapter's changeData receives the
            // updated poll and redraws it.
            Poll poll = (Poll) intent.getSerializableExtra("rating");
            adapter.changeData(poll);
        }
    };
    //BroadcastReceiver to receive votes
    private BroadcastReceiver pollVotedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Poll poll = (Poll) intent.getSerializableExtra("poll");
            adapter.changeData(poll);
        }
    };
    //BroadCastReceiver to receive comment
    private BroadcastReceiver pollCommentedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing poll_id gives -10, which is passed to incrementComment as it is.
            Integer pollId = intent.getIntExtra("poll_id", -10);
            adapter.incrementComment(pollId);
        }
    };
    //BroadCastReceiver to receive likes
    private BroadcastReceiver pollLikedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Poll poll = (Poll) intent.getSerializableExtra("poll");
            adapter.changeData(poll);
        }
    };

    //BroadCastReceiver to receive removed Polls
    private BroadcastReceiver pollRemoveBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Poll poll = (Poll) intent.getSerializableExtra("poll");
            adapter.remove(poll);
        }
    };
    //BroadCastReceiver to receive created Polls
    private BroadcastReceiver pollCreatedBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Poll poll = (Poll) intent.getSerializableExtra("poll");
            // A poll created elsewhere is put first and the list scrolls to it.
            adapter.insertTop(poll);
            recyclerView.smoothScrollToPosition(0);
            // The actions this fragment sends itself for votes, ratings, likes, hides and comments
            // all differ from the ones it listens for, so those updates are applied here only by
            // the direct adapter calls.
            L.d("CREATE_POLL", "Got message: poll created");
        }
    };

    //BroadCastReceiver to receive deleted Polls
    private BroadcastReceiver pollDeleteBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            L.d("INTENT_RECEIVED");
            // Delete broadcasts sent by delete in this fragment use these same actions, so this
            // receiver also gets them while resumed and calls remove with the poll after its row
            // was already removed by position.
            Poll poll = (Poll) intent.getSerializableExtra("poll");
            adapter.remove(poll);
        }
    };

    /**
     * Loads one page from url and merges it into the list. Without cached rows on screen, the
     * footer row is added first so there is something at the bottom while the request runs.
     */
    public void sendRequest(String url, boolean purge) {
        if (!hasOldData) {
            adapter.addFooter();
        }
        CustomJSONObject request = new CustomJSONObject(Request.Method.GET, url, purge, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // NEXT is read before setLoaded, so a scroll that fires right after already finds
                // the following page's URL.
                ListPoll listPoll = PollService.getListPoll(response);
                L.d("ITEM_COUNT", listPoll.getCount() + "");
                NEXT = listPoll.getNext();
                endlessRecyclerViewScrollListener.setLoaded();
                // First page after a cached list: it is given to the adapter with the flag true,
                // hasOldData is cleared so later pages take the other branch, and the cache is
                // overwritten with this page alone, but only when the page is not empty.
                if (hasOldData) {
                    adapter.setData(listPoll.getResults(), true);
                    hasOldData = false;
                    if ((listPoll.getResults() != null && listPoll.getResults().size() > 0)) {
                        DBHelper.saveListTimelineAll(new Gson().toJson(listPoll, ListPoll.class));
                    }
                } else {
                    // Later pages are given to the adapter, and the cache then stores
                    // adapter.getData(), the whole list as the adapter now holds it; an empty page
                    // leaves the cache as it was.
                    adapter.setData(listPoll.getResults());
                    if ((listPoll.getResults() != null && listPoll.getResults().size() > 0)) {
                        ListPoll store = new ListPoll();
                        store.setResults(adapter.getData());
                        DBHelper.saveListTimelineAll(new Gson().toJson(store, ListPoll.class));
                    }
                }
                // After this both checks read the adapter's list, so the empty row is added only
                // when no polls are shown at all; otherwise one ad is requested after every
                // successful page.
                listPoll.setResults(adapter.getData());
                if ((listPoll.getResults() != null && listPoll.getResults().isEmpty()) && adapter.getData().isEmpty()) {
                    adapter.addEmpty();
                } else {
                    getAds();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                L.tl(VolleyErrorHelper.getMessage(error, context));
                // The footer goes, and the next scroll tries the page again.
                adapter.setData(new ArrayList<Poll>(), false);
                endlessRecyclerViewScrollListener.setFailed();
            }
        });
        requestQueue.add(request);

    }

    /**
     * Fetches the ad list and inserts only its first entry, converted to a Poll; an empty reply
     * adds nothing and an error only shows a toast.
     */
    public void getAds() {
        CustomJSONObject request = new CustomJSONObject(Request.Method.GET, PollService.ADS, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ListAds listAds = ListAds.getList(response);
                if (listAds != null && listAds.getResults() != null && !listAds.getResults().isEmpty()) {
                    adapter.addAds(listAds.getResults().get(0).toPoll());
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                L.tl(VolleyErrorHelper.getMessage(error, context));
            }
        });
        requestQueue.add(request);
    }

    /**
     * Pull-to-refresh load: the reply replaces the list, hasOldData is cleared, and the raw
     * response text becomes the new cache, in the same shape initializeRecycler parses. Any audio
     * is then paused and its row flag cleared.
     */
    public void refresh(String url, boolean purge) {

        CustomJSONObject request = new CustomJSONObject(Request.Method.GET, url, purge, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                ListPoll listPoll = PollService.getListPoll(response);
                NEXT = listPoll.getNext();
                endlessRecyclerViewScrollListener.setLoaded();
                adapter.refresh(listPoll.getResults());
                // The list now holds network data, so a later sendRequest adds a footer and
                // appends rather than replacing.
                hasOldData = false;

                DBHelper.saveListTimelineAll(response.toString());
                trending_all_swipe_refresh.setRefreshing(false);
                if ((listPoll.getResults() != null && listPoll.getResults().isEmpty()) && adapter.getData().isEmpty()) {
                    adapter.addEmpty();
                } else {
                    getAds();
                }
                // The player is only paused, not reset, and currentAudioPoll is kept; a later tap
                // on the same choice is matched by choice id in onTogglePlay and resumes from
                // where it stopped.
                if(mMediaPlayer != null){
                    if(mMediaPlayer.isPlaying()){
                        mMediaPlayer.pause();
                    }
                    stopAudioProgress();
                    if(currentAudioPoll != null)
                        currentAudioPoll.getPoll_choices().get(currentAudioPoll.getCurrentPlayingAudioPos()).setPlaying(false);
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                L.tl(VolleyErrorHelper.getMessage(error, context));
                trending_all_swipe_refresh.setRefreshing(false);
            }
        });
        requestQueue.add(request);

    }

    public void sendRequest() {

        // Both null and the text "null" mean there is no further page, and the scroll listener's
        // request is then ignored.
        if (NEXT == null || NEXT.equals("null")) {
            return;
        }

        // Follow-up pages pass purge true, while the first page and refresh pass false.
        sendRequest(NEXT, true);

    }

    /**
     * Without arguments the fragment uses the cached and paged timeline.
     */
    public static TimelineAllFragment newInstance() {
        return new TimelineAllFragment();
    }

    /**
     * A bundle holding "LIST_POLL", a JSON array of polls, makes the fragment show that fixed list
     * instead.
     */
    public static TimelineAllFragment newInstance(Bundle bundle) {
        TimelineAllFragment fragment = new TimelineAllFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /*============================================================
        Vote section
    * */
    private void vote(final int pollPosition, int choicePosition) {
        final Poll currentPoll = adapter.getData(pollPosition);
        adapter.setVoting(pollPosition, true);
        JSONObject jsonObject = new JSONObject();
        try {
            // When the voted poll is the one loaded in the player, the player is stopped and
            // reset, its row cleared as on completion, and the next play tap loads a song afresh.
            if(currentAudioPoll != null && currentAudioPoll.getPollPosition() == pollPosition){
                mMediaPlayer.reset();
                mOnCompletionListener.onCompletion(mMediaPlayer);
                currentAudioPoll = null;
            }
            // The server gets the choice's id, not its index, plus the device model; the poll id
            // fills the vote URL's format.
            jsonObject.put("choice_id", currentPoll.getPoll_choices().get(choicePosition).getId());
            jsonObject.put("device_model", CommonFuncs.getDeviceName());
            String url = String.format(PollService.URL_VOTE, currentPoll.getId());
            CustomJSONObject votePoll = new CustomJSONObject(Request.Method.POST, url, jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    L.d(response.toString());
                    L.d("Verify if Response has results");
                    // A reply with results carries the updated poll, which replaces the row and
                    // goes out as INTENT_POLL_ALL_VOTED; a reply with only detail shows that text
                    // as a toast.
                    if (response.has("results")) {
                        L.d("Response has results");
                        try {
                            Poll poll = PollService.get(response.getJSONObject("results"));

                            L.d("Successfully converted Response");
                            if (poll != null) {
                                adapter.changeData(poll);
                                Intent intent = new Intent("INTENT_POLL_ALL_VOTED");
                                intent.putExtra("poll", poll);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            L.d("Error ", e.getMessage());
                        }
                    } else {
                        L.d("response doesn't have results ");
                        if (response.has("detail")) {
                            try {
                                L.ts(response.getString("detail"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        adapter.setVoting(pollPosition, false);
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    L.tl(VolleyErrorHelper.getMessage(error, context));
                    adapter.setVoting(pollPosition, false);

                }
            });

            requestQueue.add(votePoll);
        } catch (JSONException e) {
            e.printStackTrace();
            adapter.setVoting(pollPosition, false);
            L.ts("Unable to vote");
        }

    }

    /**
     * Sends a star rating the same way vote sends a choice: the row shows its voting state, the
     * server's poll replaces it on success, and it goes out as INTENT_RATING_ALL_VOTED.
     */
    private void rates(final int position, final Float rating) {

        final Poll poll = adapter.getData(position);
        adapter.setVoting(position, true);
        JSONObject object = new JSONObject();
        try {
            // The rating is truncated to a whole number, so 4.5 stars is sent as 4.
            object.put("rating_value", rating.intValue());
            object.put("device_model", CommonFuncs.getDeviceName());
            L.d("Rating Object", object.toString());
            String url = String.format(PollService.URL_RATE, poll.getId());
            CustomJSONObject request = new CustomJSONObject(Request.Method.POST, url, object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {

                    L.d(response.toString());
                    L.d("Verify if Response has results");

                    if (response.has("results")) {
                        L.d("Response has results");

                        try {
                            Poll newPoll = PollService.get(response.getJSONObject("results"));

                            L.d("Successfully converted Response");
                            if (newPoll != null) {
                                adapter.changeData(newPoll);

                                Intent intent = new Intent("INTENT_RATING_ALL_VOTED");
                                intent.putExtra("rating", newPoll);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            L.d("Error ", e.getMessage());

                        }
                    } else {
                        // Without results the voting state is cleared first, then any detail text
                        // from the server is shown.
                        adapter.setVoting(position, false);
                        L.d("response doesn't have results ");

                        if (response.has("detail")) {
                            try {
                                L.ts(response.getString("detail"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    adapter.setVoting(position, false);
                    L.d(error.getMessage());
                    L.tl(VolleyErrorHelper.getMessage(error, context));
                }
            });
            requestQueue.add(request);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }
/*=======================================================================================
*                   Delete
            *
* */

    private void delete(final Poll poll, final int position) {
        adapter.remove(position);

        //alert the Timeline
        Intent intent;

        // The trimmed type is compared with PollType.RATINGS exactly, case included, to choose
        // between the rating and the poll action name.
        if (poll.getPoll_type().trim().equals(PollType.RATINGS.toString())) {
            intent = new Intent("INTENT_RATING_DELETED");
        } else {
            intent = new Intent("INTENT_POLL_DELETED");
        }

        intent.putExtra("poll", poll);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        String url = String.format(PollService.URL_DELETE_POLL, poll.getId());
        CustomJSONObject deleteRequest = new CustomJSONObject(Request.Method.POST, url, false, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                L.d(response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                L.tl(VolleyErrorHelper.getMessage(error, context));
            }
        });

        requestQueue.add(deleteRequest);
    }

    /*===========================================================
                Popup
            *
            */
    public void createDeleteConfirmPopUp(final Poll poll, final int position, CustomText view) {
        PopupMenu popupMenu = new PopupMenu(context, view, Gravity.START);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.delete_popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.menu_confirm) {
                    delete(poll, position);
                }
                return true;
            }
        });
        popupMenu.show();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores the adapter's list under "listAllPolls"; putSerializable requires the list
        // returned by getData to be Serializable.
        outState.putSerializable("listAllPolls", adapter.getData());
    }

    /**
     * Toggles the like in the row before the request is sent, then lets the server's poll replace
     * it. Example: 5 likes with has_liked false become 6 likes with has_liked true.
     */
    private void likeUnlike(int pollPosition) {
        final Poll poll = adapter.getData(pollPosition);
        poll.setNum_of_likes(poll.getHas_liked() ? (poll.getNum_of_likes() - 1) : (poll.getNum_of_likes() + 1));
        poll.setHas_liked(!poll.getHas_liked());
        adapter.changeData(poll, pollPosition);

        try {

            JSONObject object = new JSONObject();
            object.put("mypoll", poll.getId());
            // The URL is chosen after the flip, so a poll that is now liked calls URL_LIKE and one
            // that is now unliked calls URL_UNLIKE.
            String url = String.format(!poll.getHas_liked() ? PollService.URL_UNLIKE : PollService.URL_LIKE, poll.getId());
            CustomJSONObject liked = new CustomJSONObject(Request.Method.POST, url, object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    // A reply with results replaces the row, shows a short toast, and sends
                    // INTENT_ALL_LIKED; a reply with detail is only logged, and an error only
                    // shows a toast.
                    if (response.has("results")) {
                        try {
                            Poll newPoll = PollService.get(response.getJSONObject("results"));
                            if (newPoll != null) {
                                adapter.changeData(newPoll);
                                L.ts(newPoll.getHas_liked() ? "Liked" : "disliked");
                                Intent intent = new Intent("INTENT_ALL_LIKED");
                                intent.putExtra("poll", newPoll);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (response.has("detail")) {
                        try {
                            L.d(response.getString("detail"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    L.tl(VolleyErrorHelper.getMessage(error, context));
                }
            });
            requestQueue.add(liked);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides a poll for this user: the poll is broadcast as INTENT_ALL_REMOVED and its row removed
     * before the server is told. The poll is read first because its id is still needed once the
     * row is gone.
     */
    private void removePoll(int pollPosition) {
        final Poll currentPoll = adapter.getData(pollPosition);
        Intent intent = new Intent("INTENT_ALL_REMOVED");
        intent.putExtra("poll", currentPoll);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        adapter.remove(pollPosition);

        CustomJSONObject remove = new CustomJSONObject(Request.Method.POST, String.format(PollService.URL_REMOVE, currentPoll.getId()), new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                L.d("REMOVE", response.toString());
                // If the server sends a poll back, it is handed to changeData even though its row
                // has already been removed here.
                if (response.has("results")) {
                    try {
                        Poll poll = PollService.get(response.getJSONObject("results"));
                        if (poll != null) {
                            adapter.changeData(poll);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else if (response.has("detail")) {
                    try {
                        L.d(response.getString("detail"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                L.ts(VolleyErrorHelper.getMessage(error, context));
            }
        });
        requestQueue.add(remove);

    }

    /**
     * Posts a comment with the blocking progress dialog shown; the view must exist, since the
     * dialog is created in onCreateView.
     */
    private void comment(final Poll poll, String com) {
        progressDialog.show();
        JSONObject object = new JSONObject();
        try {
            object.put("user_comment", com);
            String url = String.format(PollService.URL_COMMENT, poll.getId());
            CustomJSONObject request = new CustomJSONObject(Request.Method.POST, url, object, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    L.d(response.toString());
                    L.d("Verify if Response has results");

                    // A successful reply carries the new comment under "detail", not "results";
                    // the poll id read from it picks the row whose count goes up, and the same id
                    // goes out as INTENT_ALL_COMMENTED.
                    if (response.has("detail")) {
                        L.d("Response has results");

                        try {
                            Comment comment = PollService.getComment(response.getJSONObject("detail"));

                            L.d("Successfully converted Response");
                            if (comment != null) {
                                adapter.incrementComment(comment.getPoll());
                                Intent intent = new Intent("INTENT_ALL_COMMENTED");
                                intent.putExtra("poll_id", comment.getPoll());
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                            L.d("Error ", e.getMessage());

                        }
                    }
                    // Dismissed whether or not the reply held a comment, and also in the error
                    // listener, so the dialog does not stay up after an answer.
                    progressDialog.dismiss();
                }

            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    L.d(error.getMessage());
                    L.tl(VolleyErrorHelper.getMessage(error, context));
                    progressDialog.dismiss();
                }
            });

            requestQueue.add(request);
        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    /**
     * A tap on the clip already loaded, matched by choice id, pauses or resumes it. A tap on any
     * other clip resets the previous row, makes this poll current and loads the new clip
     * asynchronously; playback then begins in mOnPreparedListener.
     */
    private void onTogglePlay(int pollPositon, int choicePosition) {
        L.d("message", "audion clicked");

        Poll poll = adapter.getData(pollPositon);
        PollChoice pollChoice = poll.getPoll_choices().get(choicePosition);
        if (currentAudioPoll != null && ((currentAudioPoll.getPoll_choices().get(currentAudioPoll.getCurrentPlayingAudioPos()).getId()) == (pollChoice.getId()))) {
            // The tapped row's poll takes over, as a refresh replaces the loaded one in the list.
            currentAudioPoll = poll;
            currentAudioPoll.setPollPosition(pollPositon);
            currentAudioPoll.setCurrentPlayingAudioPos(choicePosition);

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                stopAudioProgress();
            } else {
                mMediaPlayer.start();
                updateAudioProgress();
            }
            // The flag follows the player's real state after start or pause, so the row shows play
            // or pause correctly.
            currentAudioPoll.getPoll_choices().get(currentAudioPoll.getCurrentPlayingAudioPos()).setPlaying(mMediaPlayer.isPlaying());
        } else {
            // The previous row is cleared and redrawn before currentAudioPoll moves on, since
            // afterwards the old row can no longer be reached through it.
            if (currentAudioPoll != null) {
                currentAudioPoll.getPoll_choices().get(currentAudioPoll.getCurrentPlayingAudioPos()).setPlaying(false);
                currentAudioPoll.setAudioProgress(0);
                currentAudioPoll.getPoll_choices().get(currentAudioPoll.getCurrentPlayingAudioPos()).setAudioDurationTimer("");
                adapter.changeData(currentAudioPoll.getPollPosition());
            }
            currentAudioPoll = poll;
            currentAudioPoll.setPollPosition(pollPositon);
            currentAudioPoll.setCurrentPlayingAudioPos(choicePosition);
            // The new row is marked playing at once, while the clip is still preparing.
            currentAudioPoll.getPoll_choices().get(currentAudioPoll.getCurrentPlayingAudioPos()).setPlaying(true);

            try {
                // reset puts the player back into the idle state, the only state from which
                // setDataSource is allowed; a playing clip is stopped first.
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.reset();
                mMediaPlayer.setDataSource(currentAudioPoll.getPoll_choices().get(currentAudioPoll.getCurrentPlayingAudioPos()).getAudio());
                // prepareAsync returns at once; the clip starts in mOnPreparedListener when it is
                // ready. Any exception from these steps is only logged.
                mMediaPlayer.prepareAsync();

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        // Redraws the row of the poll now current, in both branches.
        adapter.changeData(currentAudioPoll.getPollPosition());
        L.d("message", "should change");
    }

    //audio
    private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {

            switch (what) {
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    L.ts("Server time out");
                    break;

                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    L.ts("Media unknown");
                    break;
            }
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    L.ts("Input output error");
                    break;

                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    L.ts("audio malformed");
                    break;

                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    L.ts("audio unsupported");
                    break;

                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    L.ts("server time out");
                    break;
            }
            return false;
        }
    };
    /**
     * Resets the current row's flag, progress and timer and stops the ticks. currentAudioPoll is
     * kept, so a tap on the same choice is matched again and start() plays the clip from the
     * beginning.
     */
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            L.d("media", "audio playing completed ");
            if (currentAudioPoll != null) {
                currentAudioPoll.getPoll_choices().get(currentAudioPoll.getCurrentPlayingAudioPos()).setPlaying(false);
                currentAudioPoll.setAudioProgress(0);
                currentAudioPoll.getPoll_choices().get(currentAudioPoll.getCurrentPlayingAudioPos()).setAudioDurationTimer("");
                stopAudioProgress();
                adapter.changeData(currentAudioPoll.getPollPosition());
            }

        }
    };

    /**
     * Runs once prepareAsync has finished. In the usual case the player is not playing yet, so it
     * starts, the row's timer shows the full length, and the progress ticks begin.
     */
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            L.d("media", "media is prepared");
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
                stopAudioProgress();
            } else {
                mMediaPlayer.start();
                currentAudioPoll.getPoll_choices().get(currentAudioPoll.getCurrentPlayingAudioPos()).setAudioDurationTimer(audioUtilities.milliSecondsToTimer(mMediaPlayer.getDuration()));
                updateAudioProgress();
            }
        }
    };
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {

        }
    };

    /**
     * Schedules the first tick INTERVAL ms from now; each tick then schedules the next one itself.
     */
    private void updateAudioProgress() {
        mHandler.postDelayed(mUpdateTimeTask, INTERVAL);
    }
    //audio
    void stopAudioProgress() {
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            // Example: a 200000 ms clip at 50000 ms gets the percentage AudioUtilities computes
            // from 50000 and 200000 as progress, and a timer showing the 150000 ms still to play.
            long totalDuration = mMediaPlayer.getDuration();
            long currentDuration = mMediaPlayer.getCurrentPosition();

            currentAudioPoll.setAudioProgress(audioUtilities.getProgressPercentage(currentDuration, totalDuration));
            currentAudioPoll.getPoll_choices().get(currentAudioPoll.getCurrentPlayingAudioPos()).setAudioDurationTimer(audioUtilities.milliSecondsToTimer(totalDuration - currentDuration));
            adapter.changeData(currentAudioPoll.getPollPosition());
            // Reposts itself, so updates continue every INTERVAL ms until stopAudioProgress
            // removes the pending run.
            mHandler.postDelayed(this, INTERVAL);
        }
    };

    /**
     * Releasing here means audio stops when the fragment leaves its activity; the null check
     * inside makes the call from onDestroy do nothing if this one already ran.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        releaseMediaPlayer();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseMediaPlayer();
    }

    /**
     * Stops playback if running, cancels the progress ticks, and frees the player's native
     * resources.
     */
    private void releaseMediaPlayer(){
        if(mMediaPlayer != null){
            if(mMediaPlayer.isPlaying()){
                mMediaPlayer.stop();
            }
            stopAudioProgress();
            mMediaPlayer.release();
            // The field is set to null so a repeat call skips release, and refresh's null check
            // then skips its audio handling.
            mMediaPlayer = null;
        }
    }
}
