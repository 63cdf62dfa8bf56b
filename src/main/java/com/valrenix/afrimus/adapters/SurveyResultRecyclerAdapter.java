package com.valrenix.afrimus.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.ViewType;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.PollChoice;

import java.util.ArrayList;

/**
 * The standard {@link RecyclerView.Adapter} implementation to be used to display polls and how the choices looks like
 */
public class SurveyResultRecyclerAdapter extends RecyclerView.Adapter<SurveyResultRecyclerAdapter.SurveyResultHolder> implements ViewType {

    /**
     * The {@link ArrayList} from each fragment holding the poll choices
     */
    ArrayList<PollChoice> data;

    /**
     * The {@link LayoutInflater}
     */
    private LayoutInflater inflater;

    private int viewType;
    ImageLoader imageLoader;

    /**
     * The interface through which we notify the subscribing fragment about the user's action
     */
    private OnToggleClickListener listener;

    /**
     * The Constructor method through which we will need to pass in the context of the fragment and the
     * list of {@link PollChoice}
     *
     * @param context  the context of the calling fragment
     * @param data     the list of {@link PollChoice}  found within the current poll
     * @param viewType the {@link int} value of the ViewType found in the {@link ViewType}
     */
    public SurveyResultRecyclerAdapter(Context context, ArrayList<PollChoice> data, int viewType, ImageLoader imageLoader) {
        inflater = LayoutInflater.from(context);
        this.imageLoader = imageLoader;
        this.viewType = viewType;
        this.data = data;
        this.notifyDataSetChanged();
    }

    /**
     * Every row uses the same layout, whatever viewType is passed in.
     */
    @Override
    public SurveyResultHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new SurveyResultHolder(inflater.inflate(R.layout.choice_image_row, viewGroup, false));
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

    @Override
    public void onBindViewHolder(SurveyResultHolder holder, int position) {

    }

    /**
     * An Inner class file that requires the following information :
     * 1. The {@link ProgressBar} class (i.e. android.widget.ProgressBar) --- imported
     */
    class SurveyResultHolder extends RecyclerView.ViewHolder {
        NetworkImageView choice_result_image;
        ProgressBar result_percent;
        CustomText ans_choice;
        CustomText ans_percentage;

        public SurveyResultHolder(View itemView) {
            super(itemView);
            choice_result_image = itemView.findViewById(R.id.choice_result_image);
            result_percent = itemView.findViewById(R.id.result_percent);
            ans_choice = itemView.findViewById(R.id.ans_choice);
            ans_percentage = itemView.findViewById(R.id.ans_percentage);
        }

        /**
         * binds the {@link PollChoice} information to this View
         *
         * @param choice The {@link PollChoice} to extract information from
         */
        public void bind(PollChoice choice) {
            // A non-blank URL loads over the network, with no_image shown while loading and on
            // error. Otherwise the local drawable is set directly.
            if (choice.getImage() != null && !choice.getImage().trim().isEmpty()) {
                choice_result_image.setDefaultImageResId(R.drawable.no_image);
                choice_result_image.setErrorImageResId(R.drawable.no_image);
                choice_result_image.setImageUrl(choice.getImage(), imageLoader);
            }else {
                choice_result_image.setImageResource(R.drawable.no_image);
            }
            // The label shows the rounded value with no percent sign. For example, 66.6 fills the
            // bar to 67 and displays "67".
            int progress = Math.round(choice.getResult_percent());
            result_percent.setProgress(progress);
            ans_choice.setText(choice.getChoice_text());
            ans_percentage.setText(String.format("%s", progress));
        }
    }

    /**
     * Clicks come from the choice text rather than the radio button. Only the adapter position is
     * reported, with no poll position.
     */
    class SurveyCheckHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        RadioButton radio_choice;
        CustomText csc_choice_text;

        /**
         * The constructor method through which we will need to pass in all of our
         * instantiated Views
         *
         * @param itemView the already inflated and resolved {@link View}
         */
        public SurveyCheckHolder(View itemView) {
            super(itemView);
            radio_choice = itemView.findViewById(R.id.radio_choice);
            csc_choice_text = itemView.findViewById(R.id.csc_choice_text);
            csc_choice_text.setOnClickListener(this);
        }

        /**
         * To undergo the process of resolving the given blueprint and populating the views in
         * {@link #SurveyCheckHolder(View)} method's constructor
         *
         * @param pollChoice the {@link PollChoice} object to be bound to the view
         */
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
            // The position may be -1 if the row is being removed or rebound.
            if (listener != null)
                listener.onToggleClick(v, getAdapterPosition());
        }
    }

}
