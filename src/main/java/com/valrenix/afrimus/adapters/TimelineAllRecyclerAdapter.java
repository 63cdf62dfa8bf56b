/*
 * Backs a RecyclerView timeline with one shared list of Poll objects, in which a null entry stands
 * for the loading footer and a Poll with id -1 stands for the empty-list placeholder. Callers
 * change the list through the mutator methods, and most of these then post a notify call through
 * the RecyclerView stored in onAttachedToRecyclerView, so that view must be attached before they
 * are used. getItemViewType picks a card type from the poll type, its audio, image, voted and
 * sponsored flags, and its choice texts. It also writes a survey subtype back onto the poll before
 * the matching holder binds it. Most mutators swallow exceptions, so a bad index usually leaves
 * the list and the screen unchanged rather than failing.
 */
package com.valrenix.afrimus.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.android.volley.toolbox.ImageLoader;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.PollType;
import com.valrenix.afrimus.Utilities.ViewType;
import com.valrenix.afrimus.holders.AdsHolder;
import com.valrenix.afrimus.holders.EventHolder;
import com.valrenix.afrimus.holders.PollHolder;
import com.valrenix.afrimus.holders.RatingHolder;
import com.valrenix.afrimus.holders.SurveyAudiHolder;
import com.valrenix.afrimus.holders.SurveyRadioHolder;
import com.valrenix.afrimus.holders.SurveySponsoredHolder;
import com.valrenix.afrimus.interfaces.OnRateListener;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.models.PollChoice;
import com.valrenix.afrimus.network.VolleySingleton;

import java.util.ArrayList;

/**
 * View-type constants other than TYPE_NO_DATA come unqualified from the ViewType interface, and
 * onCreateViewHolder and getItemViewType must agree on them.
 */
public class TimelineAllRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ViewType {


    /**
     * Returned by getItemViewType for the id -1 placeholder that addEmpty appends, and mapped to
     * EmptyListHolder in onCreateViewHolder.
     */
    private final static int TYPE_NO_DATA = 100;

    private LayoutInflater inflater;
    /**
     * May hold null footer entries and id -1 placeholders as well as real polls, so every id
     * lookup below checks for null first.
     */
    private ArrayList<Poll> data;
    private Context context;
    /**
     * Stays null until onAttachedToRecyclerView runs. A mutator that posts through it before then
     * throws NullPointerException, which is swallowed where the call sits inside a try.
     */
    private RecyclerView recyclerView;
    /**
     * Handed to each holder when it is created, so setting it after holders exist does not reach
     * those holders.
     */
    private OnToggleClickListener listener;
    private OnRateListener rateListener;
    private ImageLoader imageLoader;


    public TimelineAllRecyclerAdapter(Context context) {
        inflater = LayoutInflater.from(context);
        this.context = context;
        // Always non-null from here on, so the null check in insertTop never fails.
        data = new ArrayList<>(0);
        imageLoader = VolleySingleton.getInstance().getImageLoader();
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Kept so that mutators can post notify calls onto the view's message queue instead of
        // calling them in the middle of a scroll or layout pass.
        this.recyclerView = recyclerView;
    }


    /**
     * Replaces the whole list. Both posted runnables run after both list changes, so they see only
     * the final list. For example, with 3 old and 5 new polls, the list already holds the 5 new
     * ones when the full change and the insert of 5 at index 0 are delivered. If dataNew is null,
     * the clear and the first post still happen before the catch.
     */
    public void refresh(ArrayList<Poll> dataNew) {
        try {
            data.clear();
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyDataSetChanged();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            if (dataNew.size() > 0) {
                data.addAll(dataNew);
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            notifyItemRangeInserted(0, dataNew.size());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Clears the confirmed state of choice choicePosition in the poll at pollPosition.
     * Out-of-range indexes are swallowed by the catch.
     */
    public void refresh(final int pollPosition, int choicePosition) {

        try {

            PollChoice pollChoice = data.get(pollPosition).getPoll_choices().get(choicePosition);
            pollChoice.setConfirmedMode(false);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The whole card at pollPosition is rebound, not only the changed choice.
                        notifyItemChanged(pollPosition);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


        } catch (Exception ignored) {
        }

    }

    /**
     * The placeholder gets id -1 so that getItemViewType returns TYPE_NO_DATA for it. The index is
     * read when the runnable runs, so it targets whatever entry is last at that moment.
     */
    public void addEmpty() {

        try {
            Poll poll = new Poll();
            poll.setId(-1L);
            data.add(poll);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyItemInserted(data.size() - 1);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ignored) {
        }

    }

    /**
     * Appends one poll and posts a full data-set change. There is no try here, so a null
     * recyclerView throws to the caller.
     */
    public void setData(final Poll poll) {

        data.add(poll);
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    notifyDataSetChanged();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Places an ad near the end of the feed, and its result depends on how many items are present.
     * With more than five, the ad goes five from the end: with 12 items it goes in at index 7,
     * leaving five items after it. With two to five items, it is appended only if the first entry
     * is not the footer. With zero or one item, nothing is added.
     */
    public void addAds(final Poll poll) {


        if (getItemCount() > 5) {

            final int position = getItemCount() - 5;
            data.add(position, poll);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyItemInserted(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });


        } else if (getItemCount() > 1) {
            if (getItemCount() > 5) {
                final int position = getItemCount() - 1;
                data.add(position, poll);
                data.add(poll);
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            notifyItemInserted(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });

            } else if (data.get(0) != null) {

                data.add(poll);
                final int position = data.size() - 1;
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            notifyItemInserted(position);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }

    }

    /**
     * Treats the last entry as the footer that addFooter put there and removes it without checking
     * that it is null, then appends the new page. For example, 10 entries with a footer become 9,
     * and 4 new polls are reported as inserted at index 9. The notify calls are made directly, so
     * this must run on the UI thread. On an empty list the index -1 throws and the catch skips the
     * append.
     */
    public void setData(final ArrayList<Poll> dataAll) {

        try {
            int footer = data.size() - 1;
            data.remove(footer);
            notifyItemRemoved(footer);

            if (dataAll.size() > 0) {
                final int count = getItemCount();
                data.addAll(dataAll);
                notifyItemRangeInserted(count, dataAll.size());

            }

        } catch (Exception ignored) {
        }

    }

    /**
     * When clean is true, a non-empty dataNew replaces the list with one full change, and an empty
     * dataNew leaves the current list alone. When clean is false, this works as a paging append.
     */
    public void setData(final ArrayList<Poll> dataNew, boolean clean) {

        try {
            if (clean) {
                if (dataNew.size() > 0) {
                    data.clear();

                    data.addAll(dataNew);
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                notifyDataSetChanged();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                }
            } else {

                // drop the trailing progress footer before appending
                if (data.get(data.size() - 1) == null) {
                    int footer = data.size() - 1;
                    data.remove(footer);
                    notifyItemRemoved(footer);

                }
                if (dataNew.size() > 0) {
                    // The count is read after the footer is removed, so the inserted range starts
                    // exactly at the old end of the real items.
                    final int count = getItemCount();
                    data.addAll(dataNew);
                    notifyItemRangeInserted(count, dataNew.size());

                }

            }

        } catch (Exception ignored) {
        }

    }

    /**
     * Puts a new poll at the top. It is not wrapped in a try, so it throws if the adapter is not
     * yet attached.
     */
    public void insertTop(final Poll poll) {
        if (data != null) {
            data.add(0, poll);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyItemInserted(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Appends without removing any footer and notifies at once rather than through recyclerView,
     * so it works before the adapter is attached.
     */
    public void setDataOffLine(ArrayList<Poll> list) {

        if (!list.isEmpty()) {
            data.addAll(list);

            try {
                notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }

    /**
     * Only redraws the card. It suits a caller that has already changed the Poll object taken from
     * getData.
     */
    public void changeData(final int position) {

        try {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ignored) {
        }

    }

    public void changeData(final Poll poll, final int position) {

        try {
            // An out-of-range position throws here, and the catch then skips the redraw.
            data.set(position, poll);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ignored) {
        }

    }

    /**
     * Sets the poll's voting flag and redraws its card, so the holder can show the in-progress
     * state. A bad position is swallowed.
     */
    public void setVoting(final int position, boolean voting) {

        try {
            data.get(position).setVoting(voting);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyItemChanged(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ignored) {
        }


    }

    /**
     * Returns the live list rather than a copy, so changes made through it post no notifications.
     */
    public ArrayList<Poll> getData() {
        return data;
    }

    /**
     * Returns null both for an out-of-range position and for the footer slot, so callers cannot
     * tell these cases apart.
     */
    public Poll getData(int position) {
        if (position >= 0 && position < data.size()) {
            return data.get(position);
        } else {
            return null;
        }
    }

    /**
     * Replaces the first entry whose id matches, then stops. Null footer entries are skipped.
     */
    public void changeData(final Poll poll) {

        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) != null && data.get(i).getId() == poll.getId()) {
                try {
                    data.set(i, poll);
                    final int pos = i;
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                notifyItemChanged(pos);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    break;
                } catch (Exception ignored) {
                }

            }
        }

    }

    /**
     * The index is captured as given, so the posted removal matches the entry that was taken out
     * now.
     */
    public void remove(final int position) {
        try {
            data.remove(position);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        notifyItemRemoved(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ignored) {
        }
    }

    /**
     * Removes entries whose id matches and keeps scanning after each removal. Each removal posts
     * its own notifyItemRemoved with the index it had when it was removed.
     */
    public void remove(final Poll poll) {

        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) != null && data.get(i).getId() == poll.getId()) {
                try {
                    data.remove(i);
                    final int pos = i;
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                notifyItemRemoved(pos);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ignored) {
                }

            }
        }

    }

    /**
     * Adds one to the comment count of the first poll whose id matches pollID, then redraws only
     * that card.
     */
    public void incrementComment(int pollID) {

        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) != null && data.get(i).getId() == pollID) {
                try {
                    data.get(i).setNum_of_comments((data.get(i).getNum_of_comments() + 1));
                    final int pos = i;
                    recyclerView.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                notifyItemChanged(pos);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception ignored) {
                }
                break;

            }
        }

    }

    /**
     * Adds vote to the matching choice's count, so a vote of -1 undoes one vote. Within each
     * matching poll, only the first choice with choice_id is changed. The outer loop keeps
     * checking later polls, and any exception, such as a null choice list, ends the whole method.
     */
    public void refresh(long pollID, long choice_id, int vote) {

        for (int i = 0; i < data.size(); i++) {
            if (data.get(i) != null && data.get(i).getId() == pollID) {
                try {

                    for (PollChoice choice : data.get(i).getPoll_choices()) {
                        if (choice.getId() == choice_id) {
                            choice.setNum_of_votes(choice.getNum_of_votes() + vote);
                            final int pos = i;

                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        notifyItemChanged(pos);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            break;
                        }
                    }

                } catch (Exception ignored) {
                    return;
                }

            }
        }
    }

    /**
     * Appends the null entry that getItemViewType shows as the progress footer. When it is the
     * only item, the insert is reported at once. Otherwise the index is captured now and posted,
     * so later appends do not shift it.
     */
    public void addFooter() {

        try {
            data.add(null);
            if (getItemCount() == 1) {
                notifyItemInserted(data.size() - 1);
            } else {
                final int count = data.size();
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            notifyItemInserted(count - 1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }

    }

    public void setOnToggleClickListener(OnToggleClickListener listener) {
        this.listener = listener;
    }

    public void setOnRateChangeListener(OnRateListener listener) {
        this.rateListener = listener;
    }


    /**
     * Inflates one card layout per view type and passes in the shared image loader and the
     * listeners as they stand now. Any type not listed, including TYPE_FOOTER, gets the progress
     * footer.
     */
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        switch (viewType) {

            case TYPE_SURVEY_CHECK: {

                return new SurveyRadioHolder(inflater.inflate(R.layout.trending_card_survey_check, parent, false), context, imageLoader, listener);
            }
            case TYPE_SURVEY_SPONSORED: {

                return new SurveySponsoredHolder(inflater.inflate(R.layout.trending_sponsored_card, parent, false), context, imageLoader, listener);
            }
            case TYPE_RATINGS: {

                // Only rating cards get rateListener in addition to the toggle listener.
                return new RatingHolder(inflater.inflate(R.layout.trending_card_ratings, parent, false), context, imageLoader, listener, rateListener);
            }
            case TYPE_EVENT: {

                return new EventHolder(inflater.inflate(R.layout.trending_card_event, parent, false), context, imageLoader, listener);
            }
            case TYPE_POLL: {

                return new PollHolder(inflater.inflate(R.layout.trending_card_poll_1, parent, false), context, imageLoader, listener);

            }
            case TYPE_ADS: {

                return new AdsHolder(inflater.inflate(R.layout.ads_card, parent, false), imageLoader, listener);
            }
            case TYPE_NO_DATA: {
                return new EmptyListHolder(inflater.inflate(R.layout.empty_list, parent, false));
            }
            case TYPE_SURVEY_SONG: {
                return new SurveyAudiHolder(inflater.inflate(R.layout.survey_song_layout, parent, false), context, imageLoader, listener);
            }
            default: {
                return new FootHolder(inflater.inflate(R.layout.list_progress, parent, false));
            }
        }


    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // Footer and empty-list holders match no branch and are left unbound. The radio, poll and
        // song holders are also given their adapter position.
        if (holder instanceof SurveyRadioHolder) {
            ((SurveyRadioHolder) holder).bind(data.get(position), position);
        } else if (holder instanceof SurveySponsoredHolder) {
            ((SurveySponsoredHolder) holder).bind(data.get(position));
        } else if (holder instanceof RatingHolder) {
            ((RatingHolder) holder).bind(data.get(position));
        } else if (holder instanceof EventHolder) {
            ((EventHolder) holder).bind(data.get(position));
        } else if (holder instanceof PollHolder) {
            ((PollHolder) holder).bind(data.get(position), position);
        } else if (holder instanceof AdsHolder) {
            ((AdsHolder) holder).bind(data.get(position));
        } else if (holder instanceof SurveyAudiHolder) {
            ((SurveyAudiHolder) holder).bind(data.get(position), position);
        }
    }


    @Override
    public int getItemCount() {
        // The count includes footer and placeholder entries, which is why addAds and addFooter
        // count them.
        return data.size();
    }

    /**
     * The order of the checks matters: null footer, then placeholder, then ads, then audio, then
     * the poll types. An audio poll is therefore a song card unless it is an ad. Several branches
     * also store a survey subtype on the poll as a side effect, and the holder then reads it
     * during bind.
     */
    @Override
    public int getItemViewType(int position) {

        Poll poll = data.get(position);

        // a null entry is the progress footer
        if (poll == null) {
            return TYPE_FOOTER;
        } else if (poll.getId() == -1) {
            return TYPE_NO_DATA;
        } else if (poll.getPoll_type().trim().toLowerCase().equals(PollType.ADS.toString())) {
            return TYPE_ADS;
        } else if (poll.getIs_audio()) {
            // Audio polls always get the song card. Only voted ones have their subtype switched to
            // a result layout, with or without images.
            if (poll.getHas_voted()) {
                if (poll.getHas_images())
                    data.get(position).setSurvey_type(TYPE_SURVEY_RESULT_PROGESS_IMAGE);
                else
                    data.get(position).setSurvey_type(TYPE_SURVEY_RESULT_PROGESS);
            }
            return TYPE_SURVEY_SONG;
        } else if (poll.getPoll_type().trim().toLowerCase().equals(PollType.SURVEY.toString())) {

            // For surveys, images take priority over everything else, then the voted state, then
            // the number of choices.
            if (poll.getHas_images()) {
                if (poll.getHas_voted()) {
                    data.get(position).setSurvey_type(TYPE_SURVEY_RESULT_PROGESS_IMAGE);
                } else {
                    data.get(position).setSurvey_type(TYPE_SURVEY_IMAGE);
                }
                return TYPE_SURVEY_CHECK;
            } else if (poll.getHas_voted()) {
                data.get(position).setSurvey_type(TYPE_SURVEY_RESULT_PROGESS);
                return TYPE_SURVEY_CHECK;
            } else if ((poll.getPoll_choices() != null && poll.getPoll_choices().size() == 2)) {
                if (poll.getIs_sponsored()) {
                    return TYPE_SURVEY_SPONSORED;
                } else {
                    if ((poll.getPoll_choices().get(0).getChoice_text().trim().toLowerCase().equals("yes") || poll.getPoll_choices().get(0).getChoice_text().trim().toLowerCase().equals("no")) &&
                            (poll.getPoll_choices().get(1).getChoice_text().trim().toLowerCase().equals("yes") || poll.getPoll_choices().get(1).getChoice_text().trim().toLowerCase().equals("no"))) {
                        data.get(position).setSurvey_type(TYPE_SURVEY_YES_NO);
                        return TYPE_SURVEY_CHECK;
                    } else {
                        if (poll.getPoll_choices() != null) {
                            data.get(position).setSurvey_type(TYPE_SURVEY_CHECK);
                            return TYPE_SURVEY_CHECK;
                        }
                    }
                }
            } else if (poll.getPoll_choices() != null) {
                data.get(position).setSurvey_type(TYPE_SURVEY_CHECK);
                return TYPE_SURVEY_CHECK;
            }

        } else if (poll.getPoll_type().trim().toLowerCase().equals(PollType.RATINGS.toString())) {
            return TYPE_RATINGS;
        } else if (poll.getPoll_type().trim().toLowerCase().equals(PollType.EVENT.toString())) {

            return TYPE_EVENT;

        } else if (poll.getPoll_type().trim().toLowerCase().equals(PollType.POLL.toString()) || PollType.SMS_POLL.toString().equals(poll.getPoll_type().trim().toLowerCase()) || PollType.PAID_POLL.toString().equals(poll.getPoll_type().trim().toLowerCase())) {

            if(PollType.SMS_POLL.toString().equals(poll.getPoll_type().trim().toLowerCase()) || PollType.PAID_POLL.toString().equals(poll.getPoll_type().trim().toLowerCase())){
                // Changes the stored poll itself, so SMS and paid polls always take the unvoted
                // branches and never show a result layout.
                poll.setHas_voted(false);
                L.d("SMS_POLL","SET TO FALSE");
            }

            if (poll.getHas_images()) {
                if (poll.getHas_voted()) {
                    data.get(position).setSurvey_type(TYPE_SURVEY_RESULT_PROGESS_IMAGE);
                } else {
                    data.get(position).setSurvey_type(TYPE_SURVEY_IMAGE);
                }
                return TYPE_POLL;
            } else if (poll.getHas_voted()) {
                data.get(position).setSurvey_type(TYPE_SURVEY_RESULT_PROGESS);
                return TYPE_POLL;
            } else if ((poll.getPoll_choices() != null && poll.getPoll_choices().size() == 2)) {

                if (poll.getIs_sponsored()) {
                    return TYPE_SURVEY_SPONSORED;
                } else {
                    if ((poll.getPoll_choices().get(0).getChoice_text().trim().toLowerCase().equals("yes") || poll.getPoll_choices().get(0).getChoice_text().trim().toLowerCase().equals("no")) &&
                            (poll.getPoll_choices().get(1).getChoice_text().trim().toLowerCase().equals("yes") || poll.getPoll_choices().get(1).getChoice_text().trim().toLowerCase().equals("no"))) {

                        data.get(position).setSurvey_type(TYPE_SURVEY_YES_NO);
                        return TYPE_POLL;
                    } else {
                        if (poll.getPoll_choices() != null) {
                            data.get(position).setSurvey_type(TYPE_SURVEY_CHECK);
                            return TYPE_POLL;
                        }
                    }
                }
            } else if (poll.getPoll_choices() != null) {
                data.get(position).setSurvey_type(TYPE_SURVEY_CHECK);
                return TYPE_POLL;

            }
        }

        // Any poll that no branch claims, such as one with an unknown type or with null choices
        // and no images or vote, is shown with the progress footer layout.
        return TYPE_FOOTER;
    }


}
