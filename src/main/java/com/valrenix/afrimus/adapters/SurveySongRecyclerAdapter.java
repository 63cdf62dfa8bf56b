package com.valrenix.afrimus.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.android.volley.toolbox.ImageLoader;
import com.valrenix.afrimus.R;
import com.valrenix.afrimus.Utilities.ViewType;
import com.valrenix.afrimus.custom_views.CustomText;
import com.valrenix.afrimus.interfaces.OnToggleClickListener;
import com.valrenix.afrimus.models.PollChoice;

import java.util.ArrayList;

/**
 * Lists audio choices for one poll. Each row has a radio button, a play/pause toggle and a
 * duration label. Clicks are reported with the row position and the poll's position in the outer
 * list.
 */
public class SurveySongRecyclerAdapter extends RecyclerView.Adapter<SurveySongRecyclerAdapter.SurveySongHolder> implements ViewType {
    private LayoutInflater inflater;
    Resources resources;
    ArrayList<PollChoice> data;
    private RecyclerView.ViewHolder pollRow;
    ImageLoader imageLoader;

    /**
     * The interface through which we notify the subscribing fragment about the user's action
     */
    private OnToggleClickListener listener;

    public SurveySongRecyclerAdapter(Context context, ArrayList<PollChoice> data, RecyclerView.ViewHolder pollRow,
                                     ImageLoader imageLoader) {
        this.inflater = LayoutInflater.from(context);
        this.resources = context.getResources();
        this.imageLoader = imageLoader;
        this.data = data;
        this.pollRow = pollRow;
        this.notifyDataSetChanged();
    }

    @Override
    public SurveySongRecyclerAdapter.SurveySongHolder onCreateViewHolder(ViewGroup parent,
                                                                         int viewType) {
        return new SurveySongRecyclerAdapter.SurveySongHolder(inflater.inflate(R.layout.choice_song_row, parent, false));
    }

    @Override
    public void onBindViewHolder(final SurveySongRecyclerAdapter.SurveySongHolder holder, final int position) {
        // The bind position is passed through so the title can number the songs from 1.
        holder.bind(data.get(position), position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * This variant of the binder also receives the row position, which the song title needs.
     */
    interface ViewBinder {
        /**
         * To bind the poll information to the various holders
         *
         * @param pollChoice the poll to consider when binding to the various holders
         */
        void bind(PollChoice pollChoice, int position);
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

    class SurveySongHolder extends RecyclerView.ViewHolder implements View.OnClickListener, ViewBinder {
        RadioButton radio_choice;
        CustomText csc_choice_text;
        CustomText csc_song_duration;
        ImageView img_play_pause;

        public SurveySongHolder(View itemView) {
            super(itemView);
            radio_choice = itemView.findViewById(R.id.radio_choice);
            csc_choice_text = itemView.findViewById(R.id.csc_choice_text);
            csc_song_duration = itemView.findViewById(R.id.csc_song_duration);
            img_play_pause = itemView.findViewById(R.id.img_play_pause);
            radio_choice.setOnClickListener(this);
            img_play_pause.setOnClickListener(this);
        }

        /**
         * To undergo the process of resolving the given blueprint and populating the views in
         * {@link #SurveySongHolder(View)} method's constructor
         *
         * @param pollChoice the {@link PollChoice} object to be bound to the view
         */
        @Override
        public void bind(PollChoice pollChoice, int position) {
            radio_choice.setTag(pollChoice.getId());
            // Songs are numbered from 1, so row 0 is titled with "1" alongside its choice text.
            csc_choice_text.setText(resources.getString(R.string.audio_name, (position + 1) + "", pollChoice.getChoice_text()));
            // The icon is set on every bind because holders are recycled. A playing choice shows
            // pause, and any other choice shows play.
            img_play_pause.setImageResource(!pollChoice.isPlaying() ?
                    R.drawable.ic_play_arrow_white_24px : R.drawable.ic_pause_white_24px);
            csc_song_duration.setText(pollChoice.getAudioDurationTimer());
        }

        /**
         * Called when a view has been clicked.
         *
         * @param v The view that was clicked.
         */
        @Override
        public void onClick(View v) {
            // Radio and play/pause clicks both go to the same listener, which tells them apart by
            // the clicked view. The position may be -1 while the row is being removed.
            if (listener != null)
                listener.onToggleClick(v, getAdapterPosition(), pollRow.getAdapterPosition());
        }
    }
}
