package com.valrenix.afrimus.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.L;
import com.valrenix.afrimus.Utilities.ViewType;
import com.valrenix.afrimus.custom_views.CustomButton;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.Poll;
import com.valrenix.afrimus.models.PollChoice;

import java.util.ArrayList;

/**
 * The standard {@link RecyclerView.Adapter} implementation to be used to display polls and how the choices looks like
 */
public class SurveyCheckBoxRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ViewType {

    /**
     * The {@link ArrayList} from each fragment holding the poll choices
     */
    private ArrayList<PollChoice> data;

    /**
     * Used only by result rows to mark the choice the user voted for. It may be null, in which
     * case no row shows the vote marker.
     */
    private Poll poll;
    /**
     * The {@link LayoutInflater}
     */
    private LayoutInflater inflater;

    /**
     * The interface through which we notify the subscribing fragment about the user's action
     */
    private OnToggleClickListener listener;

    private int viewType;
    /**
     * The outer row; its position at the time of a toggle click is returned with the click so the
     * listener can tell which poll in the outer list these choices belong to.
     */
    private RecyclerView.ViewHolder pollRow;
    private ImageLoader imageLoader;

    /**
     * The Constructor method through which we will need to pass in the context of the fragment and the
     * list of {@link PollChoice}
     *
     * @param context the context of the calling fragment
     * @param data    the list of {@link PollChoice}  found within the current {@link Poll}
     */
    public SurveyCheckBoxRecyclerAdapter(Context context, ArrayList<PollChoice> data,
                                         int viewType, RecyclerView.ViewHolder pollRow, Poll poll, ImageLoader imageLoader) {
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        this.viewType = viewType;
        this.data = data;
        this.pollRow = pollRow;
        this.poll = poll;
        this.notifyDataSetChanged();
    }

    /**
     * called once the Android Platform wants us to inflate the layout XML resource, with the help of the {@link #inflater},
     * using the {@link LayoutInflater#inflate(int, ViewGroup, boolean)} method. Note that the
     * {@link LayoutInflater#inflate(int, ViewGroup, boolean)} method has "false" passed in as its
     * {@code attachToRoot} parameter. This is because the RecyclerView will take care of that inflation
     * on our behalf
     *
     * @param viewGroup the already resolved {@link ViewGroup} of the View being rendered
     * @param viewType  the {@link int} value of the ViewType found to be bound to this adapter item
     * @return the {@link SurveyCheckHolder} or {@link SurveyImagesHolder} or {@link SurveyResultHolder}
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // The layout is chosen from the adapter-wide viewType given to the constructor, not from
        // the per-item argument, so every row in one adapter gets the same holder type. Types 8
        // and 9 share the result layout, 1 uses the image layout, and any other value falls back
        // to the check-box row.
        switch (this.viewType) {
            case TYPE_SURVEY_RESULT_PROGESS:
            case TYPE_SURVEY_RESULT_PROGESS_IMAGE:
                return new SurveyResultHolder(inflater.inflate(R.layout.poll_result_item_progress, viewGroup, false));
            case TYPE_SURVEY_IMAGE:
                return new SurveyImagesHolder(inflater.inflate(R.layout.choice_image_row, viewGroup, false));
            default:
                return new SurveyCheckHolder(inflater.inflate(R.layout.choice_check_box_row, viewGroup, false));
        }
    }

    /**
     * binds a blueprint found in the {@link #data} to each of the inflated layout XML's corresponding View object.
     * It uses each holder's bind method to do this.
     *
     * @param holder   the current {@link RecyclerView.ViewHolder} object which contains the View holders with their Views
     * @param position the position being considered from the {@link #data}
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // These are separate checks, but each holder matches only one of them. Result rows also
        // receive the adapter viewType because it decides whether the choice image is shown.
        if (holder instanceof SurveyCheckHolder)
            ((SurveyCheckHolder) holder).bind(data.get(position));
        if (holder instanceof SurveyImagesHolder)
            ((SurveyImagesHolder) holder).bind(data.get(position));
        if (holder instanceof SurveyResultHolder)
            ((SurveyResultHolder) holder).bind(data.get(position), viewType);
    }

    /**
     * retrieves the total number of blueprints found in the {@link #data}
     *
     * @return the total number of children found in the {@link #data}
     */
    @Override
    public int getItemCount() {
        return data.size();
    }

    interface ViewBinder {
        /**
         * To bind the poll information to the various holders
         *
         * @param pollChoice the poll to consider when binding to the various holders
         */
        void bind(PollChoice pollChoice);
    }


    private class SurveyCheckHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, ViewBinder {

        /**
         * The constructor method through which we will need to pass in all of our
         * instantiated Views
         *
         * @param itemView the already inflated and resolved {@link View}
         */
        SurveyCheckHolder(View itemView) {
            super(itemView);
            radio_choice = itemView.findViewById(R.id.radio_choice);
            csc_choice_text = itemView.findViewById(R.id.csc_choice_text);
            radio_choice.setOnClickListener(this);
        }

        /**
         * To undergo the process of resolving the given blueprint and populating the views in
         * {@link #SurveyCheckHolder(View)} method's constructor
         *
         * @param pollChoice the {@link PollChoice} object to be bound to the view
         */
        @Override
        public void bind(PollChoice pollChoice) {
            radio_choice.setTag(pollChoice.getId());
            csc_choice_text.setText(pollChoice.getChoice_text());
        }

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            // getAdapterPosition() can be RecyclerView.NO_POSITION (-1) while the item is being
            // removed or rebound. It is passed on unchanged, so the listener must cope with -1.
            if (listener != null)
                listener.onToggleClick(v, getAdapterPosition(), pollRow.getAdapterPosition());
        }

        RadioButton radio_choice;
        CustomText csc_choice_text;
    }

    private class SurveyImagesHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, ViewBinder {
        NetworkImageView choice_image;
        CustomText csc_total_survey_vote_cast;
        CustomText csc_choice_text;
        FrameLayout container_confirm;
        CustomButton btn_confirm;
        CustomButton btn_cancel;
        ImageView img_preview;

        /**
         * The constructor method through which we will need to pass in all of our
         * instantiated Views
         *
         * @param itemView the already inflated and resolved {@link View}
         */
        SurveyImagesHolder(View itemView) {
            super(itemView);
            choice_image = itemView.findViewById(R.id.choice_image);
            csc_total_survey_vote_cast = itemView.findViewById(R.id.csc_total_survey_vote_cast);
            csc_choice_text = itemView.findViewById(R.id.csc_choice_text);
            container_confirm = itemView.findViewById(R.id.container_confirm);
            btn_confirm = itemView.findViewById(R.id.btn_confirm);
            btn_cancel = itemView.findViewById(R.id.btn_cancel);
            img_preview = itemView.findViewById(R.id.img_preview);

            choice_image.setOnClickListener(this);
            btn_confirm.setOnClickListener(this);
            btn_cancel.setOnClickListener(this);
            container_confirm.setOnClickListener(this);
            img_preview.setOnClickListener(this);

            csc_choice_text.setSelected(true);
        }

        /**
         * To undergo the process of resolving the given blueprint and populating the views in
         * {@link #SurveyImagesHolder(View)} method's constructor
         *
         * @param pollChoice the {@link PollChoice} object to be bound to the view
         */
        @Override
        public void bind(PollChoice pollChoice) {
            // When a URL is present, the default and error drawables are set before the request
            // starts. The placeholder then shows while loading and on failure. A null or blank URL
            // skips the network and shows the local drawable.
            if (pollChoice.getImage() != null && !pollChoice.getImage().trim().isEmpty()) {
                choice_image.setDefaultImageResId(R.drawable.no_image);
                choice_image.setErrorImageResId(R.drawable.no_image);
                choice_image.setImageUrl(pollChoice.getImage(), imageLoader);
            } else {
                choice_image.setImageResource(R.drawable.no_image);
            }
            csc_total_survey_vote_cast.setText(String.format("%s", pollChoice.getNum_of_votes()));
            csc_choice_text.setText(pollChoice.getChoice_text());

            // Both branches set the visibility because holders are recycled. Without the else
            // branch, a reused row could keep another choice's confirm overlay.
            if (pollChoice.isConfirmedMode()) {
                container_confirm.setVisibility(View.VISIBLE);
            } else {
                container_confirm.setVisibility(View.GONE);
            }
        }

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            // Tapping the image opens the confirm overlay for this row. Cancel, or a tap on the
            // overlay itself, closes it. Every other view (confirm button, preview) is forwarded
            // to the listener with the row and poll positions.
            switch (v.getId()) {
                case R.id.choice_image:
                    setConfirm(getAdapterPosition());
                    break;
                case R.id.btn_cancel:
                case R.id.container_confirm:
                    setCancel(getAdapterPosition());
                    break;
                default:
                    if (listener != null)
                        listener.onToggleClick(v, getAdapterPosition(), pollRow.getAdapterPosition());
                    break;
            }
        }
    }

    /**
     * Keeps at most one choice in confirmed mode: the tapped row is set and every other row is
     * cleared. A full refresh is needed because a previously confirmed row elsewhere may change
     * too. If position is -1, no index matches, so all rows end up cleared.
     */
    private void setConfirm(int position) {
        try {
            for (int i = 0; i < data.size(); i++) {
                if (i == position)
                    data.get(i).setConfirmedMode(true);
                else
                    data.get(i).setConfirmedMode(false);
            }
            notifyDataSetChanged();
        } catch (Exception ignored) {
        }
    }

    /**
     * Only this row changes, so a single-item refresh is enough. With a position of -1 or one past
     * the end, data.get throws and the exception is swallowed, which leaves the row untouched.
     */
    private void setCancel(int position) {
        try {
            data.get(position).setConfirmedMode(false);
            notifyItemChanged(position);

        } catch (Exception ignored) {
        }
    }

    /**
     * An Inner class file that requires the following information :
     * 1. The {@link ProgressBar} class (i.e. android.widget.ProgressBar) --- imported
     */
    private class SurveyResultHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener {
        NetworkImageView choice_result_image;
        ProgressBar result_percent;
        ImageView image_user_vote;
        CustomText ans_choice;
        CustomText ans_percentage;

        SurveyResultHolder(View itemView) {
            super(itemView);
            choice_result_image = itemView.findViewById(R.id.choice_result_image);
            result_percent = itemView.findViewById(R.id.result_percent);
            ans_choice = itemView.findViewById(R.id.ans_choice);
            ans_percentage = itemView.findViewById(R.id.ans_percentage);
            choice_result_image.setOnClickListener(this);
            ans_choice.setSelected(true);

            image_user_vote = itemView.findViewById(R.id.image_user_vote);

        }

        /**
         * binds the {@link PollChoice} information to this View
         *
         * @param choice   The {@link PollChoice} to extract information from
         * @param viewType The {@link int} value of the ViewType found in the {@link ViewType}
         */
        public void bind(PollChoice choice, int viewType) {

            // The null and empty checks run first, so parseInt never sees those values. The voted
            // option is stored as a numeric string and compared with the choice id.
            if (poll != null && poll.getVoted_option() != null && !poll.getVoted_option().isEmpty()
                    && Integer.parseInt(poll.getVoted_option()) == choice.getId()) {
                image_user_vote.setVisibility(View.VISIBLE);
            } else {
                image_user_vote.setVisibility(View.GONE);
            }
            // only the image result layout shows the choice image
            if (viewType == TYPE_SURVEY_RESULT_PROGESS_IMAGE) {
                choice_result_image.setVisibility(View.VISIBLE);
                if (choice.getImage() != null && !choice.getImage().trim().isEmpty()) {
                    choice_result_image.setDefaultImageResId(R.drawable.no_image);
                    choice_result_image.setErrorImageResId(R.drawable.no_image);
                    choice_result_image.setImageUrl(choice.getImage(), imageLoader);

                } else {
                    choice_result_image.setDefaultImageResId(R.drawable.no_image);
                    choice_result_image.setImageUrl("", imageLoader);
                }
            } else {
                choice_result_image.setVisibility(View.GONE);
            }

            // Rounds the percentage for the bar, e.g. 66.5 becomes 67.
            int progress = Math.round(choice.getResult_percent());
            result_percent.setProgress(progress);
            ans_choice.setText(choice.getChoice_text());
            L.d("RESULT", "" + choice.getResult_percent());
            // Whole numbers drop the decimal part while fractions keep it. For example, 40.0 shows
            // as "40%" and 33.5 shows as "33.5%".
            String PercentAns = choice.getResult_percent() == (int) choice.getResult_percent() ? "" + (int) choice.getResult_percent() : "" + choice.getResult_percent();
            L.d("RESULT_1", PercentAns);
            ans_percentage.setText(String.format("%s", PercentAns + "%"));
        }

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_cancel:
                    setCancel(getAdapterPosition());
                    break;
                case R.id.choice_image:
                    setConfirm(getAdapterPosition());
                    break;
                default:
                    if (listener != null)
                        listener.onToggleClick(v, getAdapterPosition(), pollRow.getAdapterPosition());
                    break;
            }
        }
    }

    /**
     * The setter method of the {@link OnToggleClickListener}
     *
     * @param onToggleClickListener the interface to be used to notify the subscribed fragment about user action
     *                              on any of the items
     */
    public void setOnToggleClickListener(OnToggleClickListener onToggleClickListener) {
        this.listener = onToggleClickListener;
    }
}
